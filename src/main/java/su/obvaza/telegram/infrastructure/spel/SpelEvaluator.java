/*
 * Fills a message template for one client. Each ${...} placeholder is evaluated as a SpEL
 * expression, with the bonus, counter and client modules bound as variables, and its text is
 * replaced by the result. A placeholder whose module method throws becomes three dashes instead.
 */
package su.obvaza.telegram.infrastructure.spel;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.expression.ExpressionInvocationTargetException;

import su.obvaza.telegram.domain.Client;

@Slf4j
public abstract class SpelEvaluator {

    private SpelEvaluator() {
        // SpelEvaluator является статическим. Поэтому не позволяем занимать память,
        // создавая instance класса.
    }

    public static String calculate(final String text, final Client client) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        // The inner text cannot contain a closing brace. In "Hi ${#BonusModule.balance()}", group
        // 1 is #BonusModule.balance() and group 0 is the whole placeholder.
        final Pattern pattern = Pattern.compile("\\$\\{([^}]*)\\}");
        final Matcher matcher = pattern.matcher(text);
        String calculatedText = text;

        // The modules are built once per call and shared by all placeholders, so the bonus and
        // counter caches serve repeated lookups within one text.
        final BonusModule bonusModule = new BonusModule(client.getId());
        final CounterModule counterModule = new CounterModule(client.getId());
        final ClientModule clientModule = new ClientModule(client.getId());

        while (matcher.find()) {
            final SpelExpression<Object> spel = new SpelExpression<>(matcher.group(1));
            spel.addModule(bonusModule);
            spel.addModule(counterModule);
            spel.addModule(clientModule);

            // Only failures thrown inside invoked methods are caught. A syntax error's
            // IllegalArgumentException reaches the caller.
            try {
                final String result = spel.calculate(new HashMap<>()).toString();
                // replace fills every copy of the placeholder, so a repeated placeholder is
                // already done when the matcher, which scans the original text, finds it again.
                calculatedText = calculatedText.replace(matcher.group(0), result);
            } catch (final ExpressionInvocationTargetException e) {
                log.error("ClientId {}, Text {}", client.getId(), text, e);
                calculatedText = calculatedText.replace(matcher.group(0), "---");
            }
        }

        return calculatedText;
    }
}

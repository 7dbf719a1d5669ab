/*
 * Parses a SpEL string once, then evaluates it against variables passed by the caller and
 * registered modules, each bound under its module name. Evaluation uses a SimpleEvaluationContext
 * limited to read-only data binding and instance method calls. That is what lets templates call
 * methods such as #BonusModule.balance().
 */
package su.obvaza.telegram.infrastructure.spel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.SpelParseException;
import org.springframework.expression.spel.SpelParserConfiguration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.yaml.snakeyaml.parser.ParserException;

public class SpelExpression<R> {

    private final Expression expression;
    private final Collection<SpelModule> modules = new ArrayList<>();

    public SpelExpression(String strExpression) {
        SpelParserConfiguration configuration = configure();

        ExpressionParser parser = new SpelExpressionParser(configuration);

        try {
            this.expression = parser.parseExpression(strExpression);
        } catch (ParserException | SpelParseException | IllegalStateException ex) {
            // Parser failures are rethrown as one IllegalArgumentException type.
            throw new IllegalArgumentException("Ошибка в синтаксисе SpEL выражения", ex);
        }
    }

    public void addModule(SpelModule module) {
        this.modules.add(module);
    }

    public R calculate(Map<String, Object> params) {
        SimpleEvaluationContext context = SimpleEvaluationContext
                .forReadOnlyDataBinding()
                .withInstanceMethods()
                .build();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            context.setVariable(param.getKey(), param.getValue());
        }

        // Modules are bound after the params, so a module replaces a parameter that has the same
        // name.
        for (SpelModule module : modules) {
            context.setVariable(module.getName(), module);
        }

        // Unchecked cast: the result is whatever the expression yields, and a mismatched R fails
        // only where the caller uses it.
        return (R) expression.getValue(context);
    }

    private SpelParserConfiguration configure() {
        // Turns on auto-growing of null references and of collections during property navigation.
        return new SpelParserConfiguration(true, true);
    }
}

/*
 * Maps text command names to command beans for a chat. At construction it registers the names of
 * the listed features that the visibility service reports as enabled. getCommand looks up the name
 * and checks access for the chat. It returns the requested bean, the start command when access is
 * refused, or the null command on any exception.
 */
package su.obvaza.telegram.infrastructure.command;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.security.AccessService;
import su.obvaza.telegram.infrastructure.command.visibility.FeatureVisibilityService;
import su.obvaza.telegram.infrastructure.command.visibility.TelegramFeature;

@Service
public class UserCommandFactory {

    private final AccessService accessService;

    /**
     * Filled only in the constructor. Features switched off at startup are never registered, so
     * their names fall through to nullCommand.
     */
    private final Map<String, Class<? extends TCommand>> commandMap = new HashMap<>();
    private static final EnumSet<TelegramFeature> features;

    private final NullCommand nullCommand;
    private final FeatureVisibilityService featureService;

    static {
        // SHOW_CARD, SHOW_ORDER and REMAINS are not listed, so they are never registered here by
        // name.
        features = EnumSet.of(
                    TelegramFeature.START,
                    TelegramFeature.PURCHASE,
                    TelegramFeature.PROMOTION,
                    TelegramFeature.BONUS_PROMOTION,
                    TelegramFeature.PROFILE
                );
    }


    @Autowired
    public UserCommandFactory(NullCommand nullCommand, AccessService accessService, FeatureVisibilityService featureService) {
        this.nullCommand = nullCommand;
        this.accessService = accessService;
        this.featureService = featureService;
        features.forEach(this::registerCommand);
    }

    public TCommand getCommand(final String command, Long chatId) {
        try {
            // An unknown name gives null, and the access check then throws on it; the catch turns
            // that into nullCommand.
            Class<? extends TCommand> commandClass = commandMap.get(command);
            boolean isAccess = accessService.checkCommandAccess(commandClass, chatId);
            Class<? extends TCommand> targetCommand;

            if (isAccess) {
                targetCommand = commandClass;
            } else {
                // A denied command falls back to the start menu rather than failing.
                targetCommand = StartCommand.class;
            }

            return TelegramContext.getBean(targetCommand);
        } catch (Exception e) {
            return nullCommand;
        }
    }

    private void registerCommand(TelegramFeature telegramFeature) {
        if (featureService.isEnabled(telegramFeature)) {
            commandMap.put(telegramFeature.getCommand(), telegramFeature.getCommandClass());
        }
    }
}

/*
 * Gets commands by class from the application context through TelegramContext, returning the
 * context's bean instead of creating one.
 */
package su.obvaza.telegram.infrastructure.telegram.session;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.TCommand;

public abstract class CommandFactory {

    public static <T extends TCommand> TCommand resolve(Class<T> classCommand){
        return TelegramContext.getBean(classCommand);
    }

}

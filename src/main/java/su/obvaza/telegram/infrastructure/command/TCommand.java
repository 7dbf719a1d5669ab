/*
 * Common contract for bot commands: run an action for a chat with optional string parameters.
 */
package su.obvaza.telegram.infrastructure.command;

public interface TCommand {
    void execute(final Long chatId, final String ...params);
}

/*
 * Shows one text screen with the text "null_command" and ignores both the chat id and every
 * parameter. The screen comes from ViewFactory, gets its text and is then loaded. Any access level
 * may run it, and Spring creates a new instance for each lookup.
 */
package su.obvaza.telegram.infrastructure.command;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.ITextScreen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.ALL)
public class NullCommand implements TCommand {

    /**
     * Выполнение команды
     *
     * @param params - параметры для выполнения
     */
    @Override
    public void execute(final Long chatId, final String... params) {
        ITextScreen screen = ViewFactory.resolve(TextScreenImpl.class);
        screen.setText("null_command");
        screen.load();
    }
}

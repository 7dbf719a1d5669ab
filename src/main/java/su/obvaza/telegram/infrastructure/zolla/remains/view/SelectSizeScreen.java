/*
 * Shows a Telegram message asking the user to pick a size, with one inline button per size in
 * sorted order and a final button that runs the start command for the session's chat. load clears
 * old buttons, then sends the message and waits for Telegram to accept it. It then records this
 * screen as the session's current screen. A size button forwards its size to whatever listener was
 * last passed to addChoiceSizeListener at the moment the button is pressed.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.view;

import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;

@Component
@Scope("prototype")
public class SelectSizeScreen extends TextScreenImpl {

    /**
     * Read inside each button action when the button is pressed, not when the button is created,
     * so replacing the listener after load still changes what a size button does.
     */
    private ChoiceSizeListener choiceSizeListener;
    private final String[] content;
    private Long messageId;

    public SelectSizeScreen(String[] content) {
        this.content = content;
    }

    @Override
    public void load() {
        buttons.clear();
        selectSize();
    }

    @Override
    public Long getMessageId() {
        return messageId;
    }

    private void selectSize() {

        // Sorts the constructor's array itself in natural String order, so the caller's array is
        // reordered too; for example "M", "XL", "L" become "L", "M", "XL".
        Arrays.sort(content);

        for (String size : content) {
            addButton(size, () -> choiceSizeListener.apply(size));
        }
        addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(Session.scope().getId()));
        TelegramMessageOutPort outPort = TelegramContext.getBean(TelegramMessageOutPort.class);
        SendMessage sendMessage = SendMessage.builder()
                .text("Выберите размер:")
                .parseMode("html")
                .replyMarkup(buildButtons())
                .chatId(Session.scope().getId())
                .build();
        // Blocks until Telegram confirms delivery; the stored id backs getMessageId.
        messageId = outPort.sendMessage(sendMessage, 1).waitCompleteExecuted().getMessageId().longValue();
        // Registering this screen lets a following ShowRemainScreen.load pick it up as its
        // size-variants screen and offer a button back to it.
        Session.scope().setScreen(this);
    }

    public void addChoiceSizeListener(ChoiceSizeListener choiceSizeListener) {
        this.choiceSizeListener = choiceSizeListener;
    }

    @FunctionalInterface
    public interface ChoiceSizeListener {

        void apply(String size);

    }
}

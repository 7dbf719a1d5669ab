/*
 * Shows a text message with an inline keyboard in the current chat session and dispatches the
 * button clicks and typed replies that follow. Callers set the text and button rows, then call
 * load, which edits the previous text screen's message in place or sends a new one, stores the
 * message id and makes this object the session's screen. Later updates reach callback, which runs
 * the button whose id matches a click or hands typed text to every listener.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardRow;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.Session;

/**
 * Реализация экрана с возможностью ввода текста
 */
public class TextScreenImpl implements ITextScreen {

    private String text = "";

    /**
     * Null until load runs; after that it holds the id of the chat message that shows this screen.
     */
    private Long messageId = null;

    /**
     * One entry per keyboard row, kept in insertion order.
     */
    protected Collection<ILineButtons> buttons = new LinkedList<>();

    /**
     * A set, so adding the same listener twice registers it once, and the firing order is not
     * fixed.
     */
    private final Collection<UserInputListener> listeners = new HashSet<>();

    /**
     * When false, load always sends a new message instead of editing the previous one.
     */
    private boolean replaceMode = true;


    @Override
    public void load() {

        InlineKeyboardMarkup buttonPanel = buildButtons();

        IScreen previousScreen = Session.scope().getScreen();

        var outPort = TelegramContext.getBean(TelegramMessageOutPort.class);

        // Editing is only possible when the previous screen is also a text screen that has already
        // been shown and the session is not marked dirty; otherwise a fresh message is sent.
        if (replaceMode &&
                previousScreen instanceof TextScreenImpl &&
                previousScreen.getMessageId() != null &&
                !Session.scope().isDirty()
        ) {

            Long prevMessageId = previousScreen.getMessageId();

            var updateMessage = EditMessageText.builder()
                    .text(text)
                    .replyMarkup(buttonPanel)
                    .chatId(Session.scope().getId())
                    .parseMode("html")
                    .messageId(prevMessageId.intValue())
                    .build();

            outPort.sendMessage(updateMessage, 1).waitCompleteExecuted();

            // The edited message keeps its id, so a following screen can edit the same message
            // again.
            messageId = prevMessageId;

        } else {

            var sendMessage = SendMessage.builder()
                    .text(text)
                    .replyMarkup(buttonPanel)
                    .chatId(Session.scope().getId())
                    .parseMode("html")
                    .build();
            messageId = (long) outPort.sendMessage(sendMessage, 1).waitCompleteExecuted().getMessageId();

        }

        Session.scope().setScreen(this);
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void addButton(String text, Callback callBack) {
        buttons.add(new LineButtons().addButton(text, callBack));
    }

    @Override
    public void addLineButton(ILineButtons lineButtons) {
        buttons.add(lineButtons);
    }

    @Override
    public void callback(DataObject dataObject) {
        // An update with a click property is a button press; anything else is treated as typed
        // text from the message property.
        if (dataObject.hasProperty("click")) {
            invokeButtonCallback(dataObject);
        } else {
            fireUserInputData((String) dataObject.getProperty("message"));
        }
    }

    private void invokeButtonCallback(final DataObject dataObject) {
        // ищем кнопку
        String idCallBack = (String) dataObject.getProperty("click");
        for (ILineButtons lineButton : buttons) {
            for (Button button : lineButton.getButtons()) {
                // The first match wins and the search stops; an id that matches no button is
                // ignored. Guava's Objects.equal also accepts a null id.
                if (Objects.equal(idCallBack, button.getId())) {
                    button.getCallback().execute();
                    return;
                }
            }
        }
    }

    @Override
    public void addUserInputDataListener(UserInputListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    private void fireUserInputData(String messageFromUser) {
        listeners.forEach(listener -> listener.fire(messageFromUser));
    }

    @Override
    public Long getMessageId() {
        return messageId;
    }

    @Override
    public void onReplaceMod() {
        replaceMode = true;
    }

    @Override
    public void offReplaceMod() {
        replaceMode = false;
    }

    protected InlineKeyboardMarkup buildButtons() {
        // определяем кнопки
        InlineKeyboardMarkup.InlineKeyboardMarkupBuilder buttonPanelBuilder = InlineKeyboardMarkup.builder();
        List<InlineKeyboardRow> keyboard = new ArrayList<>();
        for (ILineButtons lineButton : buttons) {
            InlineKeyboardRow row = new InlineKeyboardRow();
            // The button id becomes the callback data, which comes back as the click property and
            // is matched in invokeButtonCallback.
            lineButton.getButtons().forEach(button ->
                    row.add(InlineKeyboardButton.builder()
                            .text(button.getText())
                            .callbackData(button.getId())
                            .build()));
            keyboard.add(row);
        }
        buttonPanelBuilder.keyboard(keyboard);
        return buttonPanelBuilder.build();
    }
}

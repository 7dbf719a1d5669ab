/*
 * Sends an image with an inline keyboard, one button per row, and runs a button's action when its
 * click arrives. Callers set the image and add buttons before load, because load builds the
 * keyboard from whatever buttons exist at that moment. load sends the photo to the session's chat,
 * keeps the returned message id and makes this the session's current screen. callback later
 * matches the incoming click data against button ids.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import com.google.common.base.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardRow;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.Session;

@Component
@Scope("prototype")
public class CodesImageScreen implements IScreen {
    private File image = null;
    private Long messageId = null;
    /**
     * Insertion order is the order of the keyboard rows.
     */
    private final Collection<Button> buttons = new ArrayList<>();

    @Override
    public Long getMessageId() {
        return messageId;
    }

    @Override
    public void load() {
        var buttonPanel = buildButtons();
        var sender = SendPhoto.builder()
                .photo(new InputFile(image))
                .chatId(Session.scope().getId())
                .replyMarkup(buttonPanel)
                .build();
        // This id is what getMessageId reports, and it stays null until load completes.
        messageId = TelegramContext
                .getBean(TelegramMessageOutPort.class)
                .sendMessage(sender, 1)
                .waitCompleteExecuted()
                .getMessageId()
                .longValue();
        Session.scope().setScreen(this);
    }

    @Override
    public void addUserInputDataListener(UserInputListener listener) {
    }

    @Override
    public void callback(DataObject dataObject) {
        // Click data without a "click" property is ignored; getProperty would throw
        // MissPropertyException for it otherwise.
        if(dataObject.hasProperty("click")) {
            String clickId = (String)dataObject.getProperty("click");
            // Every button whose id equals the click id runs, which with random UUID ids is
            // normally a single one.
            for(var button: buttons) {
                if(Objects.equal(button.getId(), clickId)) {
                    button.getCallback().execute();
                }

            }
        }
    }

    public void setImage(File image) {
        this.image = image;
    }

    public void addButton(String text, Callback callBack) {
        buttons.add(new Button(text, callBack));
    }

    private InlineKeyboardMarkup buildButtons() {
        var buttonPanelBuilder =  InlineKeyboardMarkup.builder();
        final List<InlineKeyboardRow> keyboard = new ArrayList<>();
        for(var button: buttons) {
            // Each button gets its own row, and its id becomes the callback data.
            var row = new InlineKeyboardRow();
            row.add(InlineKeyboardButton.builder().text(button.getText()).callbackData(button.getId()).build());

            keyboard.add(row);
        }
        buttonPanelBuilder.keyboard(keyboard);
        return buttonPanelBuilder.build();
    }
}

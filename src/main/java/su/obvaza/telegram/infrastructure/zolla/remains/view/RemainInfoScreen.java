/*
 * Shows the product found for an article: a photo with the name as its caption when a Base64 image
 * is present, otherwise a text message, with buttons to continue, to search for another article,
 * or to return to start. A null RemainInfo produces a not-found message with only the last two
 * actions. load records the session's current screen before reload replaces it with this one, so
 * the find-another button can reopen the previous screen. The id of the sent message is kept for
 * getMessageId, and continuing is reported through CorrectRemainFoundListener.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.view;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.message.Message;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.view.IScreen;
import su.obvaza.telegram.infrastructure.telegram.view.LineButtons;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.infrastructure.zolla.remains.domain.RemainInfo;

@Slf4j
@Component
@Scope("prototype")
public class RemainInfoScreen extends TextScreenImpl {

    private static final String FIND_ANOTHER_GOODSITEM_BTN = "find_another_goodsitem";

    private CorrectRemainFoundListener remainFoundListener;
    /**
     * Null means the lookup found nothing; ZollaRemainServiceImpl returns null in that case.
     */
    private final RemainInfo content;
    private Long messageId;
    private IScreen previousScreen;

    public RemainInfoScreen(RemainInfo remainInfo) {
        this.content = remainInfo;
    }

    @Override
    public void load() {
        offReplaceMod();
        // Must be captured before reload calls setScreen(this); otherwise the find-another button
        // would reload this same screen.
        this.previousScreen = Session.scope().getScreen();
        buttons.clear();
        reload();
    }

    @Override
    public Long getMessageId() {
        return messageId;
    }

    private void reload() {
        var outPort = TelegramContext.getBean(TelegramMessageOutPort.class);
        // A null content skips all product buttons but still registers this screen in the session
        // and records the message id.
        if (content == null) {
            this.messageId = outPort.sendMessage(getNoGoodsFoundMessage(), 1).waitCompleteExecuted().getMessageId().longValue();
            Session.scope().setScreen(this);
            return;
        }

        String itemTitle = StringUtils.defaultIfEmpty(content.name(), "no_name_for_goodsitem");
        String itemImage = content.image();

        LineButtons controlBtnRow = new LineButtons();
        // The listener field is read only when the button is pressed, so addRemainFoundListener
        // must have been called by then.
        controlBtnRow.addButton("common_next_button", () -> remainFoundListener.apply(Boolean.TRUE));
        controlBtnRow.addButton(FIND_ANOTHER_GOODSITEM_BTN, () -> previousScreen.load());
        addLineButton(controlBtnRow);
        addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(Session.scope().getId()));

        // The buttons are added above before the message is built, because getRemainInfoMessage
        // calls buildButtons on them.
        this.messageId = outPort.sendMessage(getRemainInfoMessage(itemImage, itemTitle), 1).waitCompleteExecuted().getMessageId().longValue();
        Session.scope().setScreen(this);
    }

    private SendMessage getNoGoodsFoundMessage() {
        // This button relies on previousScreen, which load sets before reload runs.
        addButton(FIND_ANOTHER_GOODSITEM_BTN, () -> previousScreen.load());
        addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(Session.scope().getId()));
        return SendMessage.builder()
          .chatId(Session.scope().getId())
          .text("goodsitem_not_found")
          .replyMarkup(buildButtons())
          .build();
    }

    private PartialBotApiMethod<Message> getRemainInfoMessage(String itemImage, String itemTitle) {
        if (StringUtils.isNotEmpty(itemImage)) {
            try {
                // Invalid Base64 makes decode throw IllegalArgumentException, which the catch
                // below does not handle; that catch covers only opening the stream.
                byte[] decoded = Base64.getDecoder().decode(itemImage);
                InputStream fileStream = ByteSource.wrap(decoded).openStream();
                InputFile file = new InputFile(fileStream, itemTitle);
                return SendPhoto.builder()
                  .chatId(Session.scope().getId())
                  .photo(file)
                  .caption(itemTitle)
                  .replyMarkup(buildButtons())
                  .build();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        // Reached when the image is empty or after an IOException, so the title is still shown as
        // plain text with the same buttons.
        return SendMessage.builder()
          .chatId(Session.scope().getId())
          .text(itemTitle)
          .replyMarkup(buildButtons())
          .build();
    }

    public void addRemainFoundListener(CorrectRemainFoundListener remainFoundListener) {
        this.remainFoundListener = remainFoundListener;
    }

    @FunctionalInterface
    public interface CorrectRemainFoundListener {
        /**
         * This screen only ever passes TRUE.
         */
        void apply(Boolean found);
    }
}

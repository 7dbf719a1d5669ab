/*
 * Shows promotions in a chat one at a time, each as a photo with an HTML caption or as HTML text,
 * under an inline keyboard of a next button and any extra buttons. setContent and addButton must
 * run before load, because load fixes the button list once and every later reload reuses it.
 * Pressing next moves the index round to the following promotion and sends it as a new message,
 * after which the screen is handed to the session scope again.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import com.google.common.base.Objects;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardRow;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.exception.UnexpectedException;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.Session;

@Component
@Scope("prototype")
public class PromotionAlbumScreen implements IScreen {

  /**
   * Fixed by load; callback matches presses only against this list.
   */
  private Collection<Button> buttons = new ArrayList<>();
  private Collection<Button> additionalButtons = new ArrayList<>();
  /**
   * Index of the promotion sent by the next reload; it wraps to 0 after the last one.
   */
  private int currentIndex = 0;
  private Promotion[] promotions;
  private Long messageId;

  @Override
  public Long getMessageId() {
    return messageId;
  }

  @Override
  public void load() {
    buttons.clear();

    // With one promotion, or none, there is nothing to page to, so no next button is offered.
    if(promotions.length > 1) {
      buttons.add(new Button("go_to_next_promotion", () -> {
        next();
        reload();
      }));
    }

    buttons.addAll(additionalButtons);

    reload();
  }

  public void addButton(String text, Callback callback) {
    additionalButtons.add(new Button(text, callback));
  }

  @Override
  public void addUserInputDataListener(UserInputListener listener) {

  }

  @Override
  public void callback(DataObject dataObject) {
    if(dataObject.hasProperty("click")) {
      var clickId = (String) dataObject.getProperty("click");
      // The loop does not stop at a match, so every button carrying the pressed id runs.
      for(var button: buttons) {
        if(Objects.equal(button.getId(), clickId)) {
          button.getCallback().execute();
        }
      }
    }
  }

  private void reload() {
    try {
      InlineKeyboardMarkup buttonPanel = buildButtons();
      PartialBotApiMethod<?> method;

      // With no promotions the "promotions_not_found" text is sent with only the extra buttons.
      if(promotions.length == 0) {
        method = SendMessage.builder()
            .text("promotions_not_found")
            .replyMarkup(buttonPanel)
            .chatId(Session.scope().getId())
            .parseMode("html").build();
      }
      else {
        var promotion = promotions[currentIndex];

        if(promotion.image() != null) {
          // The image bytes are opened as a stream and sent under the image's file name; an
          // IOException here is rethrown as UnexpectedException.
          var fileStream = ByteSource.wrap(promotion.image().content()).openStream();
          var file = new InputFile(fileStream, promotion.image().fileName());

          method = SendPhoto.builder()
              .chatId(Session.scope().getId())
              .caption(promotion.description())
              .parseMode("html")
              .photo(file)
              .replyMarkup(buttonPanel)
              .build();
        }
        else {
          method = SendMessage.builder()
              .replyMarkup(buttonPanel)
              .text(promotion.description())
              .parseMode("html")
              .chatId(Session.scope().getId())
              .build();
        }
      }

      // Each reload sends a new message rather than editing the previous one, and messageId tracks
      // the newest.
      messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
          .waitCompleteExecuted().getMessageId().longValue();
      Session.scope().setScreen(this);
    }
    catch (IOException e) {
      throw new UnexpectedException(e);
    }
  }

  private InlineKeyboardMarkup buildButtons() {

    var buttonPanelBuilder = InlineKeyboardMarkup.builder();
    List<InlineKeyboardRow> keyboard = new ArrayList<>();

    for (var button : buttons) {
      var row = new InlineKeyboardRow();
      row.add(InlineKeyboardButton.builder()
              .text(button.getText())
              .callbackData(button.getId())
              .build()
      );
      keyboard.add(row);
    }
    buttonPanelBuilder.keyboard(keyboard);

    return buttonPanelBuilder.build();
  }

  public void setContent(Collection<Promotion> promotions) {
    // A HashSet drops equal promotions and the array follows the set's iteration order, so display
    // order need not match the input.
    Collection<Promotion> uniquePromotions = new HashSet<>(promotions);
    this.promotions = uniquePromotions.toArray(new Promotion[0]);
  }

  private void next() {
    currentIndex++;
    // With 3 promotions the index runs 0, 1, 2 and then back to 0.
    if(currentIndex >= promotions.length) {
      currentIndex = 0;
    }
  }

}

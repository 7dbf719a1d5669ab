/*
 * Asks the user to share their phone number by sending the configured text with a one-time reply
 * keyboard whose single button requests the contact. setText must run before load, and
 * contactFetchedCallBack must be set before the user answers, because callback hands the received
 * contact straight to that handler.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Contact;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.Session;

public class RequestContactScreen implements IScreen {

  /**
   * Null until load has sent the request message.
   */
  @Getter private Long messageId = null;
  private ContactFetchedCallBack callback;
  @Setter private String text;

  @Override
  public void load() {
    KeyboardButton phoneNumberBtn = KeyboardButton.builder()
        .text("Поделиться номером телефона")
        .requestContact(true).build();

    KeyboardRow row = new KeyboardRow();
    row.add(phoneNumberBtn);

    // resizeKeyboard fits the keyboard to its one button; oneTimeKeyboard hides it once it is
    // used.
    ReplyKeyboardMarkup replyKeyboard = ReplyKeyboardMarkup.builder()
        .keyboard(List.of(row))
        .resizeKeyboard(true)
        .selective(false)
        .oneTimeKeyboard(true)
        .build();

    var method = SendMessage.builder()
        .chatId(Session.scope().getId())
        .text(text)
        .replyMarkup(replyKeyboard)
        .parseMode("html").build();

    messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
        .waitCompleteExecuted()
        .getMessageId()
        .longValue();

    Session.scope().setScreen(this);
  }

  @Override
  public void addUserInputDataListener(UserInputListener listener) {

  }

  public void contactFetchedCallBack(ContactFetchedCallBack callback) {
    this.callback = callback;
  }

  @Override
  public void callback(DataObject dataObject) {
    // Expects the "contact" property to hold a Contact, which is forwarded as is to the registered
    // handler.
    var contact = (Contact) dataObject.getProperty("contact");
    callback.phoneNumberFetched(contact);
  }

  @FunctionalInterface
  public interface ContactFetchedCallBack {
    void phoneNumberFetched(Contact contact);
  }

}

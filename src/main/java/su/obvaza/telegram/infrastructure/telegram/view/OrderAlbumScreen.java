/*
 * Shows a user's orders in a chat as one message whose inline keyboard has one button per order,
 * newest first, followed by any extra buttons callers added. setContent must run before load,
 * because reload reads the order list. load then clears the buttons, sends the message and hands
 * this screen to the session scope. A later press reaches callback, which matches the press's
 * "click" id against the buttons built by the last reload and runs that button's action. Pressing
 * an order sends a summary of it and then runs OrderItemsCommand with that order's id.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import com.google.common.base.Objects;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardRow;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.OrderItemsCommand;
import su.obvaza.telegram.infrastructure.exception.UnexpectedException;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.zolla.order.dto.Order;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderStatus;

@Component
@Scope("prototype")
@lombok.extern.slf4j.Slf4j
public class OrderAlbumScreen implements IScreen {

  /**
   * Buttons of the last sent keyboard, rebuilt on every reload; callback searches only this list,
   * so a press is matched against the latest keyboard.
   */
  private final Collection<Button> buttons = new ArrayList<>();
  /**
   * Caller-supplied buttons; they outlive reloads and are appended after the order buttons each
   * time the keyboard is built.
   */
  private final Collection<Button> additionalButtons = new ArrayList<>();
  private List<Order> orders;
  private Long messageId;

  @Override
  public Long getMessageId() {
    return messageId;
  }

  @Override
  public void load() {
    buttons.clear();
    reload();
  }

  public void addButton(String text, Callback callback) {
    additionalButtons.add(new Button(text, callback));
  }

  public void clearAdditionalButtons() {
    additionalButtons.clear();
  }

  @Override
  public void addUserInputDataListener(UserInputListener listener) {

  }

  @Override
  public void callback(DataObject dataObject) {
    // Presses without a "click" property, or whose id matches no button, do nothing; only the
    // first matching button runs.
    if(dataObject.hasProperty("click")) {
      var clickId = (String) dataObject.getProperty("click");
      for(Button button: buttons) {
        if(Objects.equal(button.getId(), clickId)) {
          button.getCallback().execute();
          return;
        }
      }
    }
  }

  private void reload() {
    try {
      buttons.clear();

      // With no orders the keyboard holds only the extra buttons, under the "orders_not_found"
      // text sent with HTML parse mode.
      if(orders.isEmpty()) {
        PartialBotApiMethod<?> method = SendMessage.builder()
            .text("orders_not_found")
            .replyMarkup(buildButtons())
            .chatId(Session.scope().getId())
            .parseMode("html").build();

        messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
            .waitCompleteExecuted().getMessageId().longValue();
      }
      else {
        orders.forEach(order -> {

          // Button label: the order date turned into a calendar day in the system time zone and
          // printed as dd.MM.yyyy, so day 5 of month 3 shows as 05.03 followed by the four-digit
          // year, then the status with its symbol.
          var message = "\uD83D\uDCE6 Заказ от "
              + LocalDate.ofInstant(order.orderDate().toInstant(), ZoneId.systemDefault())
              .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
              + ", "
              + getOrderStatus(order.status());

          // Built now but sent only when the button is pressed; it holds the sum, the pickup store
          // and a heading for the item list.
          SendMessage sendOrderInfo = SendMessage.builder()
              .text(
                  "Сумма заказа: " + order.sum() + "\n"
                  + "Выдача в магазине: " + order.destination() + "\n"
                  + "Состав заказа:")
              .allowSendingWithoutReply(true)
              .chatId(Session.scope().getId())
              .build();

          // The action sends the summary first, takes the chat id from the sent message and passes
          // it with the order id to OrderItemsCommand, so the item list follows the summary.
          buttons.add(new Button(message, () -> {
            var chatId = TelegramContext.getBean(TelegramMessageOutPort.class)
                .sendMessage(sendOrderInfo, 1)
                .waitCompleteExecuted().getChatId();
            CommandFactory.resolve(OrderItemsCommand.class).execute(chatId, String.valueOf(order.id()));
          }));
        });

        // buildButtons runs only after every order button has been added, so order buttons come
        // before the extra ones.
        PartialBotApiMethod<?> method = SendMessage.builder()
            .text("Ваши заказы: ")
            .replyMarkup(buildButtons())
            .chatId(Session.scope().getId()).build();

        messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
              .waitCompleteExecuted().getMessageId().longValue();
      }

      // Reached only when every send succeeded; any exception before this point is wrapped in
      // UnexpectedException and setScreen is not called.
      Session.scope().setScreen(this);

    }
    catch (Exception e) {
      throw new UnexpectedException(e);
    }
  }

  private InlineKeyboardMarkup buildButtons() {

    var buttonPanelBuilder = InlineKeyboardMarkup.builder();

    // Appends the extra buttons to the live list, which is why reload clears it first; without
    // that each rebuild would list them again.
    buttons.addAll(additionalButtons);

    List<InlineKeyboardRow> keyboard = new ArrayList<>();
    // One button per row gives a single-column keyboard; the callback data is the button id that
    // callback later matches.
    for (Button button : buttons) {
      var row = new InlineKeyboardRow();
      row.add(InlineKeyboardButton.builder().text(button.getText()).callbackData(button.getId()).build());
      keyboard.add(row);
    }
    buttonPanelBuilder.keyboard(keyboard);
    return buttonPanelBuilder.build();
  }

  public void setContent(List<Order> ordersList) {
    // the given list is sorted in place, newest orders first
    if (CollectionUtils.isNotEmpty(ordersList)) {
      // The reversed comparison on orderDate puts the latest order first.
      ordersList.sort(Comparator.comparing(Order::orderDate).reversed());
    }
    // Null or empty input becomes an empty immutable list, so reload takes the not-found branch
    // instead of failing on null.
    this.orders = CollectionUtils.isNotEmpty(ordersList)
        ? ordersList
        : List.of();
  }

  private String getOrderStatus(OrderStatus status) {
    // Groups of statuses share one symbol, and any status not listed gets the default one; the
    // text after the symbol comes from the status itself.
    final String emoji = switch (status) {
      case NEW -> "\uD83C\uDD95";
      case UNFORMED, EXPIRED -> "\uD83D\uDD50";
      case REJECTED, CANCELED -> "\u274C";
      case READY -> "\uD83C\uDFEA";
      case CORRECTION_NEEDED -> "\u270F\uFE0F";
      case CONFIRMED -> "\uD83E\uDD1D";
      case DISPATCHED -> "\uD83D\uDCE4";
      case IN_DELIVERY -> "\uD83D\uDE9A";
      case RECEIVED -> "\u2705";
      case PACKING -> "\uD83D\uDECD\uFE0F";
      case AUTO_CONFIRM_ERROR -> "\u26D4";
      case CUSTOMER_NOT_ANSWERED_FIRST_TIME,
          CUSTOMER_NOT_ANSWERED_SECOND_TIME,
          CUSTOMER_NOT_ANSWERED_THIRD_TIME ->"\uD83D\uDCDE";
      case BACK -> "\uD83D\uDD19";
      default -> "\u2753";
    };
    return emoji + " " + status.getStatus();
  }
}

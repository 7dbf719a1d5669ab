/*
 * Shows the items of one order in a chat, five per page, each as its own photo or text message,
 * followed by an action message whose inline keyboard offers the next page, a return to the order
 * list, a return to the start and any extra buttons. setContent must run before load; load sets
 * where the first page ends and reload sends the page, builds the keyboard and hands this screen
 * to the session scope. callback runs the button whose id matches the press. The next-page button
 * advances offset and nextIndex and reloads, so each page arrives as new messages below the
 * earlier ones.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import com.google.common.base.Objects;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardRow;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.OrderCommand;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderItem;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderItemStatus;

@Component
@Scope("prototype")
@Slf4j
public class OrderItemScreen implements IScreen {

  /**
   * A List because the next-page button is inserted at the front.
   */
  private final List<Button> buttons = new ArrayList<>();
  private final Collection<Button> additionalButtons = new ArrayList<>();
  /**
   * Items per page; offset is the first index of the current page and nextIndex its exclusive end.
   */
  private static final int PAGE_SIZE = 5;
  private int offset = 0;
  private int nextIndex = 0;
  /**
   * Filled by setContent, which drops duplicates, so the item order is whatever the set yields.
   */
  private OrderItem[] items;
  private Long messageId;

  @Override
  public Long getMessageId() {
    return messageId;
  }

  @Override
  public void load() {
    buttons.clear();
    // With 3 items the first page ends at index 3; with 12 items it ends at 5.
    nextIndex = Math.min(items.length, PAGE_SIZE);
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
    if (dataObject.hasProperty("click")) {
      var clickId = (String) dataObject.getProperty("click");
      // Only the first button with a matching id runs; unknown ids and presses without "click" do
      // nothing.
      for (Button button : buttons) {
        if (Objects.equal(button.getId(), clickId)) {
          button.getCallback().execute();
          return;
        }
      }
    }
  }

  private void reload() {

    // An order with no items still gets the "order_items_not_found" text, with a keyboard of only
    // the extra buttons.
    if (items.length == 0) {
      PartialBotApiMethod<?> method = SendMessage.builder()
          .text("order_items_not_found")
          .replyMarkup(buildButtons())
          .chatId(Session.scope().getId())
          .parseMode("html").build();

      messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
          .waitCompleteExecuted().getMessageId().longValue();
      // The action message below builds the buttons again.
      buttons.clear();
    } else {

      buttons.clear();
      // subList covers offset up to nextIndex, exclusive; with offset 5 and nextIndex 10 it sends
      // items 5 to 9.
      List<OrderItem> itemsPortion = List.of(items).subList(offset, nextIndex);
      for (OrderItem item : itemsPortion) {
        PartialBotApiMethod<?> method = getSendPhotoMethod(item);
        // Overwritten for each item and finally by the action message, so messageId ends up
        // holding the action message's id.
        messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
            .waitCompleteExecuted().getMessageId().longValue();
      }
    }

    // Both return buttons are added before buildButtons runs, so the keyboard lists the next-page
    // button, then these two, then the extra buttons.
    buttons.add(new Button("return_to_order_list", () -> {
      CommandFactory.resolve(OrderCommand.class).execute(Session.scope().getId());
    }));

    buttons.add(new Button("return_to_start", () -> {
      CommandFactory.resolve(StartCommand.class).execute(Session.scope().getId());
    }));

    PartialBotApiMethod<?> method = SendMessage.builder()
        .text("Выберите действие:")
        .replyMarkup(buildButtons())
        .chatId(Session.scope().getId()).build();

    messageId = TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 1)
        .waitCompleteExecuted().getMessageId().longValue();

    Session.scope().setScreen(this);
  }

  private InlineKeyboardMarkup buildButtons() {

    var buttonPanelBuilder = InlineKeyboardMarkup.builder();

    // True while items remain after this page: 12 items with nextIndex 10 show the button, with
    // nextIndex 12 they do not.
    if(items.length > nextIndex) {
      // Its action moves to the next page and sends it; reload clears the list, so this button is
      // created afresh for each page.
      buttons.addFirst(new Button("go_to_next_item", () -> {
        next();
        reload();
      }));
    }

    // Extra buttons go after the built-in ones; the clear at the start of each reload keeps them
    // from piling up.
    buttons.addAll(additionalButtons);

    List<InlineKeyboardRow> keyboard = new ArrayList<>();

    for (Button button : buttons) {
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

  public void setContent(Collection<OrderItem> orderItems) {
    // Copying into a HashSet drops items equal to each other before the array is built.
    Collection<OrderItem> items = new HashSet<>(orderItems);
    this.items = items.toArray(new OrderItem[0]);
  }

  private void next() {
    // From offset 5 with 12 items this gives offset 10 and nextIndex 12, the last and shorter
    // page.
    offset = offset + PAGE_SIZE;
    nextIndex = Math.min(items.length, offset + PAGE_SIZE);
  }

  private PartialBotApiMethod getSendPhotoMethod(OrderItem item) {
    // Caption lines: name, then article and colour only when non-empty, then count times price in
    // rubles, then the status with its symbol.
    String itemTitle = item.name()
        + (StringUtils.isNotEmpty(item.articul()) ? "\nАрт. " + item.articul() : "")
        + (StringUtils.isNotEmpty(item.color()) ? "\nЦвет: " + item.color() : "")
        + "\n" + item.count() + " x " + item.price() + " ₽\n"
      + getOrderItemStatus(item.status());

    // An item with an image is sent as a photo decoded from Base64 and named after the item; if
    // opening the stream throws IOException, the error is logged and the item is sent as plain
    // text instead.
    if(StringUtils.isNotEmpty(item.image())) {
      try {
        byte[] decoded = Base64.getDecoder().decode(item.image());
        InputStream fileStream = ByteSource.wrap(decoded).openStream();
        InputFile file = new InputFile(fileStream, item.name());
        return SendPhoto.builder()
            .chatId(Session.scope().getId())
            .photo(file)
            .caption(itemTitle)
            .build();
      } catch (IOException e) {
        log.error(e.getMessage());
      }
    }

    return SendMessage.builder()
        .chatId(Session.scope().getId())
        .text(itemTitle)
        .build();
  }

  private String getOrderItemStatus(OrderItemStatus status) {
    // Several unavailable states share one symbol; unlisted statuses get the default one.
    final String emoji = switch (status) {
      case UNCHECKED -> "\u2714\uFE0F";
      case LACK, REJECTED_BY_CUSTOMER, ITEM_NOT_FOUND, RESERVED -> "\u274C";
      case ITEM_AVAILABLE ->"\u2611\uFE0F";
      case DEFECT -> "\uD83E\uDE79";
      case ITEM_RECEIVED -> "\u2705";
      case BACK_FROM_CUSTOMER -> "\uD83D\uDD19";
      default -> "\u2753";
    };
    return emoji + " " + status.getStatus();
  }
}

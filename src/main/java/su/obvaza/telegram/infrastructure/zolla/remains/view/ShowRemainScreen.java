/*
 * Shows stock remains grouped by shop, in pages of five shops, with each shop sent as its own HTML
 * message followed by an action message with buttons. load drops rows with no stock, groups the
 * rest by shop name in name order and remembers the screen that was current in the session. It
 * then sends the first page through reload. reload sends the shops between offset and nextIndex
 * and makes this the session's current screen. buildButtons adds a next-page button while shops
 * remain past the page, whose action advances offset and nextIndex before reloading.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.view;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.view.IScreen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.infrastructure.telegram.view.UserInputListener;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainResponse;

@Component
@Scope("prototype")
public class ShowRemainScreen extends TextScreenImpl {
    /**
     * Counts shops, meaning map entries, not individual remain rows.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * offset is the inclusive start and nextIndex the exclusive end of the current page in the
     * shop list, used directly as subList bounds.
     */
    private int offset = 0;
    private int nextIndex = 0;
    private final List<RemainResponse> content;
    private Long messageId;
    private IScreen sizeVariantsScreen;
    private Map<String, List<RemainResponse>> aggregatedRemains;
    private Long chatId;

    public ShowRemainScreen(List<RemainResponse> content) {
        this.content = content;
    }

    @Override
    public void load() {
        // Captured once here so the page messages and the start-command button use the same chat
        // id on every later reload.
        chatId = Session.scope().getId();
        buttons.clear();
        // A null list is treated as empty, rows with quantity zero or less are dropped, and
        // remaining rows are grouped into one entry per shop name, in shop name order.
        aggregatedRemains = CollectionUtils.emptyIfNull(content).stream()
                .filter(remainResponse -> remainResponse.quantity() > 0)
                .sorted(Comparator.comparing(RemainResponse::shopName))
                .collect(Collectors.groupingBy(RemainResponse::shopName, LinkedHashMap::new, Collectors.toList()));

        // Must be read before reload, because reload replaces the session's screen with this one;
        // the stored value is the screen shown before this one.
        sizeVariantsScreen = Session.scope().getScreen();
        // For example, 12 shops give a first page ending at 5, and 3 shops give an end of 3.
        nextIndex = Math.min(aggregatedRemains.size(),  PAGE_SIZE);
        reload();
    }

    @Override
    public void addUserInputDataListener(UserInputListener listener) {}

    @Override
    public Long getMessageId() {
        return messageId;
    }

    private void reload() {
        buttons.clear();
        TelegramMessageOutPort outPort = TelegramContext.getBean(TelegramMessageOutPort.class);
        // With no shops, buildButtons sees 0 > 0 as false and adds only the start button; no
        // back-to-sizes button is offered in this case.
        if (aggregatedRemains.isEmpty()) {
            PartialBotApiMethod<?> method = SendMessage.builder()
                    .text("remains_not_found")
                    .replyMarkup(buildButtons())
                    .chatId(Session.scope().getId())
                    .parseMode("html")
                    .build();
            messageId = outPort.sendMessage(method, 1).waitCompleteExecuted().getMessageId().longValue();
            Session.scope().setScreen(this);
            return;
        }

        // For example, with 12 shops the second page covers indices 5 to 9 through subList(5, 10).
        for (Map.Entry<String, List<RemainResponse>> entry :
                aggregatedRemains.entrySet().stream().toList().subList(offset, nextIndex)) {

            StringBuilder message = new StringBuilder(String.format("<b>%s:</b>", entry.getKey()));
            // load already removed such rows, so every group reaching here is non-empty and one
            // message is sent per shop.
            List<RemainResponse> greaterThanZeroRemains = entry.getValue()
                    .stream().filter(r -> r.quantity() > 0).toList();

            if (CollectionUtils.isNotEmpty(greaterThanZeroRemains)) {
                // Each line reads as the color, then the quantity followed by "шт".
                greaterThanZeroRemains.forEach(r -> message.append(String.format("\n%s, %sшт", r.color(), r.quantity())));

                SendMessage sendMessage = SendMessage.builder()
                        .chatId(chatId)
                        .text(message.toString())
                        .parseMode("html")
                        .build();

                // Overwritten for every shop message; after the loop, the action message below
                // sets the final value.
                messageId = outPort.sendMessage(sendMessage, 1).waitCompleteExecuted().getMessageId().longValue();
            }
        }
        // isAssignableFrom holds when the stored screen's class is SelectSizeScreen or one of its
        // supertypes, so only such a screen gets a back button.
        if (sizeVariantsScreen != null && sizeVariantsScreen.getClass().isAssignableFrom(SelectSizeScreen.class)) {
            // Calls load again on the stored size screen, which resends its size message and makes
            // it the session's current screen.
            addButton("return_to_size_variants", () -> sizeVariantsScreen.load());
        }
        PartialBotApiMethod<?> method = SendMessage.builder()
                .text("Выберите действие:")
                .replyMarkup(buildButtons())
                .chatId(chatId)
                .build();
        messageId = outPort.sendMessage(method, 1).waitCompleteExecuted().getMessageId().longValue();
        Session.scope().setScreen(this);
    }

    private void next() {
        offset += PAGE_SIZE;
        // For example, with 12 shops, the first call gives offset 5 and end 10, and the second
        // gives offset 10 and end 12.
        nextIndex = Math.min(aggregatedRemains.size(), offset + PAGE_SIZE);
    }

    @Override
    protected InlineKeyboardMarkup buildButtons() {
        // With 12 shops the button appears for ends 5 and 10 but not for 12; reload clears the
        // buttons first, so they do not pile up across pages.
        if (aggregatedRemains.size() > nextIndex) {
            addButton("go_to_next_remains", () -> {
                next();
                reload();
            });
        }
        addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        return super.buildButtons();
    }
}

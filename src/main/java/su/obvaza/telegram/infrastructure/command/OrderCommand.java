/*
 * Pages through a registered client's orders five at a time on an album screen. execute finds the
 * client for the chat, reads the phone number, stores the total order count once and then calls
 * load. load fetches the page at the current offset and adds a next button. That button's callback
 * moves the offset forward and calls load again on the same screen. offset and ordersCount are
 * per-instance state that every callback shares, and the prototype scope gives each resolved
 * command its own copy.
 */
package su.obvaza.telegram.infrastructure.command;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.OrderAlbumScreen;
import su.obvaza.telegram.infrastructure.zolla.order.ZollaOrderService;
import su.obvaza.telegram.infrastructure.zolla.order.dto.Order;
import su.obvaza.telegram.usecase.JoinClientUseCase;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class OrderCommand implements TCommand {

    private static final int PAGE_SIZE = 5;

    private int offset = 0;
    private int ordersCount;
    @Autowired private ZollaOrderService zollaOrderService;

    @Override
    public void execute(Long chatId, String... params) {
        JoinClientUseCase useCase = UseCaseFactory.joinClientUseCase();
        Client client = useCase.execute(chatId);
        PhoneNumber phone = client.getPhoneNumber();
        ordersCount = this.zollaOrderService.getOrdersCount(phone);
        OrderAlbumScreen main = ViewFactory.resolve(OrderAlbumScreen.class);
        this.load(main, chatId, phone);
    }

    private void load(OrderAlbumScreen screen, Long chatId, PhoneNumber phoneNumber) {
        List<Order> content = this.zollaOrderService.getOrdersList(phoneNumber, this.offset, PAGE_SIZE);
        // nextIndex is the index just past this page, capped at the total. With 12 orders and
        // offset 5 it is min(12, 10) = 10, and 12 > 10 shows the next button. With offset 10 it is
        // min(12, 15) = 12, so no button is added.
        int nextIndex = Math.min(this.ordersCount, this.offset + PAGE_SIZE);

        // load runs again on the same screen for every page, so clearing first stops buttons from
        // earlier pages from piling up.
        screen.clearAdditionalButtons();
        screen.setContent(content);
        if (this.ordersCount > nextIndex) {
            screen.addButton("go_to_next_order", () -> {
                this.next();
                this.load(screen, chatId, phoneNumber);
            });
        }
        // This button is added on every page, including the last one, so the start command is
        // always reachable.
        screen.addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        screen.load();
    }

    private void next() {
        this.offset = this.offset + PAGE_SIZE;
    }
}

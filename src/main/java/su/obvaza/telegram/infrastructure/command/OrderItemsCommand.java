/*
 * Shows the items of one order. The first parameter is parsed as the order id, and the items
 * fetched for it from ZollaOrderService become the content of an item screen, which is then
 * loaded.
 */
package su.obvaza.telegram.infrastructure.command;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.OrderItemScreen;
import su.obvaza.telegram.infrastructure.zolla.order.ZollaOrderService;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderItem;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class OrderItemsCommand implements TCommand {

    @Autowired private ZollaOrderService zollaOrderService;

    /**
     * Выполнение команды
     *
     * @param params - параметры для выполнения
     */
    @Override
    public void execute(Long chatId, String... params) {
        // params must contain at least one element that holds a decimal number. An empty array
        // throws ArrayIndexOutOfBoundsException, and a non-numeric value throws
        // NumberFormatException from Long.valueOf.
        String orderId = params[0];
        Collection<OrderItem> content = this.zollaOrderService.getOrderItems(Long.valueOf(orderId));
        OrderItemScreen main = ViewFactory.resolve(OrderItemScreen.class);
        main.setContent(content);
        main.load();
    }
}

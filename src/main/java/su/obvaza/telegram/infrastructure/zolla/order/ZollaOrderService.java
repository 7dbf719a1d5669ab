package su.obvaza.telegram.infrastructure.zolla.order;

import java.util.Collection;
import java.util.List;

import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.zolla.order.dto.Order;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderItem;

/**
 * Phone numbers are passed to the remote API in the form produced by IPhoneNumberFormatter.
 */
public interface ZollaOrderService {

    /**
     * Получить количество заказов для номера телефона
     */
    Integer getOrdersCount(PhoneNumber phoneNumber);

    /**
     * Получить данные заказов с учетом постраничности
     */
    List<Order> getOrdersList(PhoneNumber phoneNumber, int offset, int count);

    /**
     * Получить детали заказа
     */
    Collection<OrderItem> getOrderItems(Long orderId);
}

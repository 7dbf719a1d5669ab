/*
 * Wraps ZollaExternalApi with blocking calls that turn remote failures into empty results. The
 * IPhoneNumberFormatter bean formats the phone number before the count and list requests. Each
 * call runs synchronously on the caller's thread through execute. For any exception, the count and
 * list methods log only its message and return zero or an empty list.
 */
package su.obvaza.telegram.infrastructure.zolla.order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.converter.IPhoneNumberFormatter;
import su.obvaza.telegram.infrastructure.zolla.ZollaExternalApi;
import su.obvaza.telegram.infrastructure.zolla.order.dto.Order;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderItem;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderCountRequest;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderCountResponse;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderItemResponse;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderRequest;

@Slf4j
@Service
public class ZollaOrderServiceImpl implements ZollaOrderService {


    @Autowired
    private ZollaExternalApi zollaOrderApi;

    @Override
    public Integer getOrdersCount(PhoneNumber phoneNumber) {
        try {

            // The formatter is looked up from the application context on every call rather than
            // injected.
            String phone = TelegramContext.getBean(IPhoneNumberFormatter.class)
                    .format(phoneNumber);

            Response<OrderCountResponse> res = zollaOrderApi
                    .getOrdersCount(new OrderCountRequest(phone))
                    .execute();

            // Zero is returned for a non-2xx status, a missing body or any exception, so a failure
            // looks the same as a customer without orders. A null count inside the body throws,
            // and the catch also turns that into zero.
            return res.isSuccessful() && res.body() != null ? res.body().orderCount().intValue() : 0;
        } catch (Exception e) {
            log.error("Error getting orders count {}", e.getMessage());
            return 0;
        }
    }

    @Override
    public List<Order> getOrdersList(PhoneNumber phoneNumber, int offset, int count) {

        try {

            String phone = TelegramContext.getBean(IPhoneNumberFormatter.class)
                    .format(phoneNumber);

            Response<List<Order>> res = zollaOrderApi
                    .getOrdersList(new OrderRequest(phone, count, offset))
                    .execute();

            return res.isSuccessful() ? res.body() : List.of();
        } catch (Exception e) {
            log.error("Error getting order list {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    @Override
    public Collection<OrderItem> getOrderItems(final Long orderId) {
        try {
            Response<OrderItemResponse> res = zollaOrderApi
                    .getOrderById(orderId)
                    .execute();
            // emptyIfNull turns a body without an orderItems list into an empty collection. Only
            // IOException is caught here, so other exceptions from the call reach the caller.
            return res.isSuccessful() && res.body() != null ?
                    CollectionUtils.emptyIfNull(res.body().orderItems()) : List.of();
        } catch (IOException e) {
            log.error("Error getting details for order {}:  {}", orderId, e.getMessage());
            return List.of();
        }
    }


}

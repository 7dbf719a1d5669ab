/*
 * JSON order record from the API: the order's state, its shop name mapped to destination, and the
 * list of order positions.
 */
package su.obvaza.telegram.infrastructure.zolla.order.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderItem;
import su.obvaza.telegram.infrastructure.zolla.order.dto.OrderStatus;

public record OrderItemResponse(
  @JsonProperty("OrderStateId")
  OrderStatus status,

  @JsonProperty("OrderShopName")
  String destination,

  @JsonProperty("OrderPositions")
  List<OrderItem> orderItems
) {

    @JsonProperty("OrderStateId")
    public OrderStatus status() {
        return status;
    }

    @JsonProperty("OrderShopName")
    public String destination() {
        return destination;
    }

    @JsonProperty("OrderPositions")
    public List<OrderItem> orderItems() {
        return orderItems;
    }


}

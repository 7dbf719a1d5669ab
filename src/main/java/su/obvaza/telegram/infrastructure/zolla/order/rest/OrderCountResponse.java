/*
 * JSON reply holding an order count; the boxed Integer stays null when OrderCount is absent from
 * the reply.
 */
package su.obvaza.telegram.infrastructure.zolla.order.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OrderCountResponse(
  @JsonProperty("OrderCount")
  Integer orderCount
) {

    @JsonProperty("OrderCount")
    public Integer orderCount() {
        return orderCount;
    }

}

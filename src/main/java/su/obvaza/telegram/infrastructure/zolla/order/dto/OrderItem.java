package su.obvaza.telegram.infrastructure.zolla.order.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * Позиция заказа
 *
 * @param count   количество
 * @param price   цена позиции
 * @param status  статус позиции
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OrderItem(
        @JsonProperty("PositionNumber") Integer posNum,
        @JsonProperty("PositionName") String name,
        @JsonProperty("PositionCount") Integer count,
        @JsonProperty("PositionPrice") BigDecimal price,
        @JsonProperty("PositionImage") String image,
        @JsonProperty("PositionArticul") String articul,
        @JsonProperty("PositionColor") String color,
        @JsonProperty("PositionStateId") OrderItemStatus status) {
}

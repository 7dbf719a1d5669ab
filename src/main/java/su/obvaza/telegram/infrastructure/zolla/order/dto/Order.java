package su.obvaza.telegram.infrastructure.zolla.order.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Данные заказа
 *
 * @param id     id заказа
 * @param sum    сумма заказа
 * @param status статус заказа
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Order(
        @JsonProperty("OrderId") Long id,
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
        @JsonProperty("OrderDate") Date orderDate,
        @JsonProperty("OrderSum") BigDecimal sum,
        @JsonProperty("OrderStateId") OrderStatus status,
        @JsonProperty("OrderShopName") String destination
) {}

/*
 * Maps the numeric state of an order position to a display label held in status. Jackson reads and
 * writes each constant by its statusId. UNKNOWN is the marked fallback for numbers that match no
 * constant, when Jackson's default-value feature is on.
 */
package su.obvaza.telegram.infrastructure.zolla.order.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

@Getter
public enum OrderItemStatus {
    UNCHECKED("Не подтвержден", 1),
    ITEM_AVAILABLE("В наличии", 2),
    ITEM_NOT_FOUND("Нет в наличии", 3),
    ITEM_RECEIVED("Получен", 4),
    REJECTED_BY_CUSTOMER("Отказ", 5),
    BACK_FROM_CUSTOMER("Возврат", 6),
    DEFECT("Брак", 7),
    RESERVED("Недоступен для заказа",8),
    LACK("Недоступен для заказа", 9),
    @JsonEnumDefaultValue
    UNKNOWN("Неизвестно", 0);

    private final String status;

    @JsonValue
    private final Integer statusId;

    OrderItemStatus(String status, Integer statusId) {
        this.status = status;
        this.statusId = statusId;
    }

}

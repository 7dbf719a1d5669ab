/*
 * Maps the numeric state of a whole order, read from OrderStateId, to a display label. As in
 * OrderItemStatus, statusId is the JSON value, and UNKNOWN is the marked fallback for unmatched
 * numbers when Jackson's default-value feature is enabled. Several states share one label, for
 * example the three customer-not-answered states, so the status text alone cannot tell them apart.
 */
package su.obvaza.telegram.infrastructure.zolla.order.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

@Getter
public enum OrderStatus {

    NEW("Новый", 2),
    CUSTOMER_NOT_ANSWERED_FIRST_TIME("Не смогли дозвониться", 3),
    CUSTOMER_NOT_ANSWERED_SECOND_TIME("Не смогли дозвониться", 4),
    CUSTOMER_NOT_ANSWERED_THIRD_TIME("Не смогли дозвониться", 5),
    CONFIRMED("Подтвержден", 6),
    PACKING("В сборке", 7),
    IN_DELIVERY("В пути", 4),
    READY("Готов к выдаче", 16),
    DISPATCHED("Отгружен", 8),
    RECEIVED("Выдан", 17),
    CANCELED("Отменен", 10),
    REJECTED("Отказ", 13),
    BACK("Возврат", 11),
    CORRECTION_NEEDED("Требуется корректировка", 18),
    EXPIRED("Срок получения истек", 23),
    UNFORMED("Срок получения истек", 24),
    AUTO_CONFIRM_ERROR("Ошибка подтверждения", 25),
    @JsonEnumDefaultValue
    UNKNOWN("Неизвестно", 0);

    private final String status;

    @JsonValue
    private final Integer statusId;

    OrderStatus(String status, Integer statusId) {
        this.status = status;
        this.statusId = statusId;
    }
}

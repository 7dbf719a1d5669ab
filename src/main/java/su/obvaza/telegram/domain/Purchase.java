/*
 * Immutable record of one purchase: document and shop ids, date, and cash, bonus and bonus-payment
 * sums.
 */
package su.obvaza.telegram.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

public record Purchase(
        String documentId,
        String shopId,
        LocalDate date,
        BigDecimal cashSum,
        BigDecimal bonusSum,
        BigDecimal paymentBonusSum) {
}

/*
 * Record of a bonus amount and its end date, read from JSON while ignoring unknown fields.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ExpiringBonus(BigDecimal amountBurn, Date dateEnd) {

}

package su.obvaza.telegram.infrastructure.external.cashserver.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

import lombok.Data;

import su.obvaza.telegram.domain.Purchase;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CashDocument {

    private Date timeEnd;
    private String identifier;
    private BigDecimal docSum;
    private String storeId;
    private BigDecimal amountBonuses;
    private BigDecimal paidBonuses;

    /**
     * timeEnd must not be null. It becomes a LocalDate in the JVM default zone, so the day depends
     * on the server's zone, and missing bonus amounts become zero.
     */
    public Purchase toDomain() {
        return new Purchase(identifier, storeId, Instant.ofEpochMilli(timeEnd.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDate(),
                docSum, amountBonuses == null ? BigDecimal.ZERO : amountBonuses,
                paidBonuses == null ? BigDecimal.ZERO : paidBonuses);
    }
}

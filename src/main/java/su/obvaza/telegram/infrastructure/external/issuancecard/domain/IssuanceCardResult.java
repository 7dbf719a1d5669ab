package su.obvaza.telegram.infrastructure.external.issuancecard.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of the card issuance service to a request for a new client and card.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssuanceCardResult {
    private boolean success;
    private String message;
    private String status;
}

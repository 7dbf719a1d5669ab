package su.obvaza.telegram.infrastructure.rest.dto.filter;

import lombok.Data;

/**
 * Sort order of a filtered request: the field and its direction.
 */
@Data
public class Order {
    private String field;
    private boolean ascending;
}

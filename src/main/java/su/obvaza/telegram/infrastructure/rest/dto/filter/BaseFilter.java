/*
 * Base filter whose objectType tag is set by subclasses to name their kind.
 */
package su.obvaza.telegram.infrastructure.rest.dto.filter;

import lombok.Data;

@Data
public class BaseFilter {
    private FilterObjectType objectType = null;
}

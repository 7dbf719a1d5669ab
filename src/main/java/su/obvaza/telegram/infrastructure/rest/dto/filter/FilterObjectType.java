/*
 * Value type a filter works on; LongFilter sets LONG itself.
 */
package su.obvaza.telegram.infrastructure.rest.dto.filter;

public enum FilterObjectType {
    STRING,
    LONG
}

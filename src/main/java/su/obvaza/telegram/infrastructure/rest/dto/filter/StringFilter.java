/*
 * String filter that holds values with exclude and regex flags and is tagged STRING when
 * constructed.
 */
package su.obvaza.telegram.infrastructure.rest.dto.filter;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StringFilter extends BaseFilter {
    private List<String> values;
    private Boolean exclude;
    private Boolean useRegex;

    public StringFilter(List<String> values, Boolean exclude, Boolean useRegex) {
        this.values = values;
        this.exclude = exclude;
        this.useRegex = useRegex;
        // This is the only constructor, so every instance starts tagged STRING, and equality
        // includes the tag through callSuper.
        super.setObjectType(FilterObjectType.STRING);
    }
}

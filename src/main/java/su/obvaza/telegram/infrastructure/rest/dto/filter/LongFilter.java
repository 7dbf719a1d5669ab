package su.obvaza.telegram.infrastructure.rest.dto.filter;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Selects numbers from min to max inclusive, or outside that range when exclude is set.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LongFilter extends BaseFilter {
    private long min;
    private long max;
    private boolean exclude;

    public LongFilter(long min, long max, boolean exclude) {
        this.min = min;
        this.max = max;
        this.exclude = exclude;
        super.setObjectType(FilterObjectType.LONG);
    }
}

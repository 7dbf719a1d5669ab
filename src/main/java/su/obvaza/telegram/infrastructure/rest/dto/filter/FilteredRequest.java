/*
 * Request that carries named filters and sort orders, both null until set.
 */
package su.obvaza.telegram.infrastructure.rest.dto.filter;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FilteredRequest {
    private Map<String, Object> filter = null;
    private List<Order> sort = null;

    public void putFilterItem(String key, Object filterItem) {
        // The map is created on the first put, and a repeated key overwrites the earlier filter.
        if (filter == null) {
            filter = Maps.newHashMap();
        }
        filter.put(key, filterItem);
    }
}

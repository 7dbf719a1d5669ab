/*
 * String-keyed property bag passed to screen callbacks. getProperty throws MissPropertyException
 * for absent keys, so callers check hasProperty first.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import java.util.HashMap;
import java.util.Map;

public class DataObject {
    private final Map<String, Object> data = new HashMap<>();

    public Object getProperty(String key) {
        if(data.containsKey(key)) {
            return data.get(key);
        }
        throw new MissPropertyException(key);
    }
    public boolean hasProperty(String key) {
        return data.containsKey(key);
    }

    public void setProperty(String key, Object value) {
        data.put(key, value);
    }
}

/*
 * Holds a promotion name or a not-found message, plus a phone-number-to-description map that
 * callers fill after construction.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class PushTaskExecuteDetailReport {
    private final String promotionName;
    private final Map<String, String> states = new HashMap<>();
}

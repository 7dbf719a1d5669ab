/*
 * Shared status codes returned by getStateMessage of the per-recipient states, so the same literal
 * is used wherever a state is reported.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PushToNumberStateUtils {
    public static final String FAILED = "FAILED";
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String NOT_FOUND = "NOT_FOUND";
    public static final String SUCCESS = "SUCCESS";
    public static final String WAITING = "WAITING";
}

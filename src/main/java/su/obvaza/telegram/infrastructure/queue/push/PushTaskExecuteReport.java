/*
 * Immutable summary of one push task: id, promotion name or not-found message, recipient counts by
 * state, and the task status text.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class PushTaskExecuteReport {
    private final String idTask;
    private final String namePromotion;
    private final int allNumbers;
    private final int waiting;
    private final int success;
    private final int failed;
    private final int notFound;
    private final String status;

}

/*
 * Task-level state for a running task, reporting IN_PROGRESS. Neither cleanup nor retry applies
 * here: clean leaves the saved record in place, and changeStateOnRetry returns false without
 * resubmitting. A task in this state is therefore never handed to the executor by a retry.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.util.concurrent.ThreadPoolExecutor;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

public class PushTaskInProgressState implements PushTaskState {
    private static final String DESCRIPTION = "В процессе";
    private static final String STATE_MESSAGE = PushTaskStateUtils.IN_PROGRESS;

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getStateMessage() {
        return STATE_MESSAGE;
    }

    @Override
    public void clean(PushTaskSavePointRepository repository, PushTaskSavePoint entity, Long lifeDays) {
    }

    @Override
    public boolean changeStateOnRetry(PushTask restoredTask, ThreadPoolExecutor executor) {
        return false;
    }
}

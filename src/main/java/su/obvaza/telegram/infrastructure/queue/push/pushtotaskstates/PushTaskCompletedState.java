/*
 * Task-level state for a finished push task. Once the task is old enough, clean deletes its saved
 * record. A retry through changeStateOnRetry resets the task to created, sets failed recipients
 * back to waiting and resubmits the task to the executor. Both behaviours are delegated to
 * PushTaskStateUtils, which the failed state shares.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.util.concurrent.ThreadPoolExecutor;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

public class PushTaskCompletedState implements PushTaskState {
    private static final String DESCRIPTION = "Успешно выполнена";
    private static final String STATE_MESSAGE = PushTaskStateUtils.COMPLETED;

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
        PushTaskStateUtils.clean(repository, entity, lifeDays);
    }

    @Override
    public boolean changeStateOnRetry(PushTask restoredTask, ThreadPoolExecutor executor) {
        return PushTaskStateUtils.changeStateOnRetry(restoredTask, executor);
    }
}

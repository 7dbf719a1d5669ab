/*
 * Task-level state for a push task that ended with an error, behaving like the completed state.
 * clean removes the saved record once its lifetime has passed. changeStateOnRetry resets the task
 * to created, sets each failed recipient back to waiting and hands the task to the executor again.
 * Both calls delegate to PushTaskStateUtils.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.util.concurrent.ThreadPoolExecutor;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

public class PushTaskFailedState implements PushTaskState {
    private static final String DESCRIPTION = "Завершена с ошибкой";
    private static final String STATE_MESSAGE = PushTaskStateUtils.FAILED;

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

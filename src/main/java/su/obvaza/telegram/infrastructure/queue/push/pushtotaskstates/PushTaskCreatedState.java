/*
 * Task-level state for a task that has been created but not started, reporting CREATED. A retry
 * sets a task back to this state before resubmitting it.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.util.concurrent.ThreadPoolExecutor;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

public class PushTaskCreatedState implements PushTaskState {
    private static final String DESCRIPTION = "Создана";
    private static final String STATE_MESSAGE = PushTaskStateUtils.CREATED;

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getStateMessage() {
        return STATE_MESSAGE;
    }

    /**
     * Does nothing, so a saved record in this state is never deleted, whatever its date.
     */
    @Override
    public void clean(PushTaskSavePointRepository repository, PushTaskSavePoint entity, Long lifeDays) {
    }

    @Override
    public boolean changeStateOnRetry(PushTask restoredTask, ThreadPoolExecutor executor) {
        // Returns false without touching the task or the executor, so no resubmission happens from
        // this state.
        return false;
    }
}

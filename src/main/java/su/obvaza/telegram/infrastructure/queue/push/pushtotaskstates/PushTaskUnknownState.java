/*
 * Task-level state reporting UNKNOWN. Like the created and in-progress states, it neither deletes
 * its saved record in clean nor resubmits on retry.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.util.concurrent.ThreadPoolExecutor;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

public class PushTaskUnknownState implements PushTaskState {
    private static final String DESCRIPTION = "Неизвестно";
    private static final String STATE_MESSAGE = PushTaskStateUtils.UNKNOWN;

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getStateMessage() {
        return STATE_MESSAGE;
    }

    /**
     * Empty body: a record in this state stays stored regardless of its date.
     */
    @Override
    public void clean(PushTaskSavePointRepository repository, PushTaskSavePoint entity, Long lifeDays) {

    }

    @Override
    public boolean changeStateOnRetry(PushTask restoredTask, ThreadPoolExecutor executor) {
        // false means the task was not handed to the executor.
        return false;
    }
}

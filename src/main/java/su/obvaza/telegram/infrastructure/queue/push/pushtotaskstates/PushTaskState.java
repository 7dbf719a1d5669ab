/*
 * Contract for task-level push states. Besides a description and a status code, each state decides
 * whether its saved record is deleted after lifeDays, and whether a restored task is reset and
 * resubmitted, returning true if so.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.util.concurrent.ThreadPoolExecutor;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

public interface PushTaskState {
    String getDescription();
    String getStateMessage();
    void clean(PushTaskSavePointRepository repository, PushTaskSavePoint entity, Long lifeDays);
    boolean changeStateOnRetry(PushTask restoredTask, ThreadPoolExecutor executor);
}

/*
 * Status codes for the task-level states, plus the cleanup and retry logic that the completed and
 * failed states share.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates;

import java.time.LocalDate;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.experimental.UtilityClass;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;
import su.obvaza.telegram.infrastructure.queue.push.UserState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberFailedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberWaitingState;

@UtilityClass
public class PushTaskStateUtils {
    public static final String UNKNOWN = "UNKNOWN";
    public static final String CREATED = "CREATED";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String IN_PROGRESS = "IN_PROGRESS";

    public static void clean(PushTaskSavePointRepository repository,
                             PushTaskSavePoint entity,
                             Long lifeDays) {
        // The record is deleted once date plus lifeDays is today or earlier: with lifeDays 3 and a
        // date of the 1st, it is deleted from the 4th onward. A null date keeps the record.
        if (entity.getDate() != null && !entity.getDate().plusDays(lifeDays).isAfter(LocalDate.now())) {
            repository.delete(entity);
        }
    }

    public static boolean changeStateOnRetry(PushTask restoredTask, ThreadPoolExecutor executor){
        // The task is marked created before resubmission. Only recipients in the failed state are
        // reset to waiting; every other recipient keeps its state.
        restoredTask.setState(new PushTaskCreatedState());
        for (UserState userState : restoredTask.getUserStates()){
            if (userState.getState() instanceof PushToNumberFailedState){
                userState.setState(new PushToNumberWaitingState());
            }
        }
        // Runs the restored task on the executor, and true reports that it was resubmitted.
        executor.execute(restoredTask);
        return true;
    }
}

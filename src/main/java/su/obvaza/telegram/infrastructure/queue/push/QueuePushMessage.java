/*
 * Runs push tasks on a fixed pool of ten threads. At startup it restores every save point whose
 * task state is neither Completed nor Failed and submits it again. addPushTask builds and saves a
 * new task, for many users or one, submits it and returns its id for later reports. retryPushTask
 * restores a task and leaves it to that task's current state whether and how to resubmit it.
 * DependsOn makes Spring create the telegramMessageOutPort bean before this one.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskCompletedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskFailedState;

@Component
@DependsOn("telegramMessageOutPort")
public class QueuePushMessage {

    /**
     * At most ten tasks run at once; newFixedThreadPool queues further tasks without bound.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);

    @Autowired
    private PushTaskSavePointRepository savePointRepository;

    /**
     * Defaults to 15; a value of 0 is also turned into 15 when the task runs.
     */
    @Value("${PushTask.saveCounter:15}")
    private Integer pushTaskSaveCounter;

    @PostConstruct
    public void restoreTask() {
        // Only terminal states are excluded, so Created, InProgress and any other state are run
        // again.
        List<PushTaskSavePoint> savePoints = savePointRepository.findByTasksStateNotIn(
                Arrays.asList(
                        new PushTaskCompletedState(),
                        new PushTaskFailedState()
                )
        );
        for (PushTaskSavePoint savePoint : savePoints) {
            PushTask restoredTask = savePoint.restoreTask(savePointRepository);
            executor.execute(restoredTask);
        }
    }

    /**
     * Tasks still queued are not lost: their save points bring them back at the next start.
     */
    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    public String addPushTask(Promotion promotion, Iterable<BonusesUser> users) {
        // The constructor saves the task before it is submitted, so its id can be reported even
        // before a thread picks it up.
        PushTask pushTask = new PushTask(
                Lists.newArrayList(users),
                promotion,
                savePointRepository,
                pushTaskSaveCounter
        );
        executor.execute(pushTask);
        // Returns at once; the sending happens later on a pool thread.
        return pushTask.getId();
    }

    public String addPushTask(Promotion promotion, BonusesUser user) {
        PushTask pushTask = new PushTask(
                user,
                promotion,
                savePointRepository,
                pushTaskSaveCounter
        );
        executor.execute(pushTask);
        return pushTask.getId();
    }

    public boolean retryPushTask(final String taskId) {
        // An unknown id returns false without touching the executor.
        Optional<PushTaskSavePoint> savePoint = savePointRepository.findById(taskId);
        if (savePoint.isPresent()) {
            PushTask restoredTask = savePoint.get().restoreTask(savePointRepository);
            // The boolean and any resubmission to the executor are left entirely to the restored
            // state.
            return restoredTask.getState().changeStateOnRetry(restoredTask, executor);
        } else {
            return false;
        }
    }

}

/*
 * A Runnable that sends one promotion to a list of recipients. It tracks each recipient's progress
 * in a UserState and the task's progress in a PushTaskState, and persists itself as a save point.
 * Both argument constructors build the recipient list, set the Created state and save at once. run
 * switches to InProgress and sends to each recipient in order. After every saveCounter recipients,
 * and after the last one, it waits for pending sends and saves. It ends as Completed or, on any
 * exception, as Failed, and saves once more either way.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.annotation.Transient;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskCompletedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskCreatedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskFailedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskInProgressState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskUnknownState;
import su.obvaza.telegram.infrastructure.telegram.TaskExecuteMethodPromise;

@Slf4j
@Getter
@Setter
@NoArgsConstructor
public class PushTask implements Runnable {
    /**
     * Every save point built by this task carries this same id, which callers receive and later
     * use for reports and retries.
     */
    private String id = UUID.randomUUID().toString();
    /**
     * Regex matching square brackets, commas and whitespace. Arrays.toString of an array with
     * elements 7, 9, 1 gives "[7, 9, 1]", which this reduces to "791".
     */
    private String PHONE_MASK = "\\[|\\]|,|\\s";

    /**
     * Marked with Spring Data's Transient so the mapping skips it. While it is null, savePoint
     * does nothing.
     */
    @Transient
    private PushTaskSavePointRepository savePointRepo;
    /**
     * Batch size for waiting on sends and saving; run replaces 0 with 15.
     */
    private int saveCounter;
    private Promotion promotion;
    private ArrayList<UserState> userStates = new ArrayList<>();
    /**
     * Stays Unknown only for the no-argument constructor; both argument constructors set Created.
     */
    private PushTaskState state = new PushTaskUnknownState();

    public PushTask(
            final Collection<BonusesUser> users,
            final Promotion promotion,
            final PushTaskSavePointRepository savePointRepo,
            final int saveCounter
    ) {
        this.promotion = promotion;
        this.savePointRepo = savePointRepo;
        this.saveCounter = saveCounter;
        for (BonusesUser user : users) {
            userStates.add(
                    new UserState(
                            user.getId(),
                            Arrays.toString(user.getPhoneNumber()).replaceAll(PHONE_MASK, "")
                    )
            );
        }
        // Set before savePoint so that the first save already records Created.
        state = new PushTaskCreatedState();
        savePoint();
    }

    public PushTask(
            final BonusesUser user,
            final Promotion promotion,
            final PushTaskSavePointRepository savePointRepo,
            final int saveCounter
    ) {
        this.promotion = promotion;
        this.savePointRepo = savePointRepo;
        this.saveCounter = saveCounter;
        userStates.add(
                new UserState(
                        user.getId(),
                        Arrays.toString(user.getPhoneNumber()).replaceAll(PHONE_MASK, "")
                )
        );
        state = new PushTaskCreatedState();
        savePoint();
    }

    @Override
    public void run() {
        // With 0, the modulo below would throw ArithmeticException.
        if (saveCounter == 0) {
            saveCounter = 15;
        }
        state = new PushTaskInProgressState();
        try {
            Map<UserState, TaskExecuteMethodPromise> promises = new LinkedHashMap<>();
            // i is 1-based so the modulo fires after each saveCounter-th recipient. Example:
            // saveCounter 15 and 40 recipients wait and save at i = 15, 30 and 40.
            for (int i = 1; i <= userStates.size(); i++) {
                UserState userState = userStates.get(i - 1);
                // send must run first, because getPromise reflects the state that send left
                // behind.
                userState.send(promotion);
                promises.put(userState, userState.getPromise());
                // every saveCounter users, and after the last one, wait for pending sends and persist progress
                if (i % saveCounter == 0 || i == userStates.size()) {
                    log.info("Processing push tasks {} from {}", i, saveCounter);
                    for (TaskExecuteMethodPromise promise : promises.values()) {
                        // getPromise never returns null here, but the guard still keeps a null out
                        // of the wait loop.
                        if (promise != null) {
                            promise.safeExceptionWaitCompleteExecuted();
                        }
                    }
                    // Cleared so that the next batch waits only on its own sends.
                    promises.clear();
                    savePoint();
                }
            }
            state = new PushTaskCompletedState();
        } catch (Exception e) {
            log.error("Queue {} exception {}", id, e);
            state = new PushTaskFailedState();
        } finally {
            // Records the final Completed or Failed state; the last batch save inside the loop
            // still carried InProgress.
            savePoint();
        }
    }

    /**
     * Each call builds a fresh save point with the task id, today's date and this task.
     */
    public void savePoint() {
        if (savePointRepo != null) {
            savePointRepo.save(
                    new PushTaskSavePoint(
                            id,
                            LocalDate.now(),
                            this
                    )
            );
        }
    }

}

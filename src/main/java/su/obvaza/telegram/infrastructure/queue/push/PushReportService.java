/*
 * Builds status reports for push tasks from their persisted save points. report looks up one save
 * point, restores its task and counts the recipients by the class of each per-number state.
 * detailReport instead maps each phone number to that recipient's state description. reports
 * produces a summary for every light save point by calling report once per id. An unknown id gives
 * a placeholder report, not an error.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberFailedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberNotFoundState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberSuccessState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberWaitingState;

@Service
public class PushReportService {

    @Autowired
    private PushTaskSavePointRepository savePointRepository;

    public PushTaskExecuteReport report(String idTask) {
        Optional<PushTaskSavePoint> savePoint = savePointRepository.findLightSavePointById(idTask);
        if (savePoint.isPresent()) {
            PushTask restoredTask = savePoint.get().restoreTask(savePointRepository);
            return recalculateReport(restoredTask);
        } else {
            // The not-found message goes in the promotion-name slot, every count is zero and the
            // status is "NOT_FOUND".
            return new PushTaskExecuteReport(
                    idTask,
                    "Рассылки с таким идентификатором не существует",
                    0, 0, 0, 0, 0,
                    "NOT_FOUND"
            );
        }
    }

    public PushTaskExecuteReport recalculateReport(PushTask pushTask) {
        // Keyed by the concrete state class; a class that never occurs has no entry, which is read
        // as zero below.
        Map<Class<? extends PushToNumberState>, Integer> statesCounter = new HashMap<>();
        String namePromotion = pushTask.getPromotion().name();
        int allAmount = 0;
        // allAmount counts every recipient, including any whose state class is none of the four
        // read below, so it can exceed their sum. Example: 3 waiting, 2 success and 1 of another
        // class give allAmount 6, waiting 3, success 2, failed 0, notFound 0.
        for (UserState userState : pushTask.getUserStates()) {
            keepCountOfStates(userState, statesCounter);
            allAmount++;
        }
        // Map.get returns null for a class never counted, hence each ternary falls back to 0.
        int waiting = statesCounter.get(PushToNumberWaitingState.class) != null
                ? statesCounter.get(PushToNumberWaitingState.class)
                : 0;
        int success = statesCounter.get(PushToNumberSuccessState.class) != null
                ? statesCounter.get(PushToNumberSuccessState.class)
                : 0;
        int failed = statesCounter.get(PushToNumberFailedState.class) != null
                ? statesCounter.get(PushToNumberFailedState.class)
                : 0;
        int notFound = statesCounter.get(PushToNumberNotFoundState.class) != null
                ? statesCounter.get(PushToNumberNotFoundState.class)
                : 0;
        return new PushTaskExecuteReport(
                pushTask.getId(),
                namePromotion,
                allAmount, waiting, success, failed, notFound,
                pushTask.getState().getStateMessage()
        );
    }

    public void keepCountOfStates(
            UserState userState,
            Map<Class<? extends PushToNumberState>, Integer> statesCounter
    ) {
        // getClass gives the exact runtime class, so a subclass of one of the four counted states
        // gets its own key and is not counted under its parent.
        Class<? extends PushToNumberState> state = userState.getState().getClass();
        statesCounter.put(state, statesCounter.getOrDefault(state, 0) + 1);
    }

    public PushTaskExecuteDetailReport detailReport(String idTask) {
        Optional<PushTaskSavePoint> savePoint = savePointRepository.findById(idTask);
        PushTaskExecuteDetailReport report;
        if (savePoint.isPresent()) {
            PushTask restoredTask = savePoint.get().restoreTask(savePointRepository);
            String namePromotion = restoredTask.getPromotion().name();
            PushTaskExecuteDetailReport detailReport = new PushTaskExecuteDetailReport(namePromotion);
            for (UserState userState : restoredTask.getUserStates()) {
                // Keyed by phone number, so when two recipients share a number the later one
                // overwrites the earlier and the map holds fewer entries than there are
                // recipients.
                detailReport.getStates().put(
                        userState.getPhoneNumber(),
                        userState.getState().getDescription()
                );
            }
            report = detailReport;
        } else {
            // For an unknown id only the promotion-name slot carries the message; the states map
            // stays empty.
            report = new PushTaskExecuteDetailReport(
                    "Рассылки с таким идентификтором не существует"
            );
        }
        return report;
    }

    public Collection<PushTaskExecuteReport> reports() {
        Collection<PushTaskExecuteReport> reports = new ArrayList<>();
        // Each iteration calls report, which queries the repository again by id, so N save points
        // cost N further lookups.
        Iterable<PushTaskSavePoint> savePoints = savePointRepository.findLightSavePoints();
        for (PushTaskSavePoint savePoint : savePoints) {
            reports.add(
                    report(savePoint.getId())
            );
        }
        return reports;
    }

}

/*
 * Once a day, walks every persisted push-task save point, rebuilds its task and leaves it to the
 * task's current state what to do with that save point, given the configured lifetime in days.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;

@Service
public class CleaningService {

    /**
     * Defaults to 2 when the property is absent and is passed unchanged to each state's clean
     * call.
     */
    @Value("${CleaningService.lifeDays:2}")
    private Long lifeDays;

    @Autowired
    private PushTaskSavePointRepository repository;

    @Scheduled(fixedRate = 1, timeUnit = TimeUnit.DAYS)
    public void clean() {
        // findAll loads every save point, whatever its state.
        for (PushTaskSavePoint entity : repository.findAll()) {
            PushTask restoredTask = entity.restoreTask(repository);
            restoredTask.getState().clean(repository, entity, lifeDays);
        }
    }

}

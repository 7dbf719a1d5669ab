package su.obvaza.telegram.infrastructure.database.entity;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;

/**
 * Сохраненное состояние задания на рассылку: поля task.state, task.promotion и task.userStates
 * читают запросы {@link PushTaskSavePointRepository}
 */
@Getter
@AllArgsConstructor
@Document
public class PushTaskSavePoint {
    @Id
    private String id;
    private LocalDate date;
    private PushTask task;

    /**
     * Hands the repository back to the stored task, so that it saves its progress again; saves
     * nothing itself.
     */
    public PushTask restoreTask(PushTaskSavePointRepository repository) {
        task.setSavePointRepo(repository);
        return task;
    }
}

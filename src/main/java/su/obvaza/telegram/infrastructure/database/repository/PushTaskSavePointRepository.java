package su.obvaza.telegram.infrastructure.database.repository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.Query;

import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskState;

/**
 * Репозиторий для работы с типом {@link PushTaskSavePoint}
 */
public interface PushTaskSavePointRepository extends PagingCrudRepository<PushTaskSavePoint, String> {

    /**
     * Возвращает коллекцию задач, поле "state" которых не входит в список переданных значений {@code states}
     *
     * @param states список состояний, от которых нужно исключить
     * @return коллекцию сохроненных состояний заданий на рассылку
     */
    @Query(value = "{\'task.state\':{\'$nin\':?0}}")
    List<PushTaskSavePoint> findByTasksStateNotIn(List<PushTaskState> states);

    /**
     * Дает сокращенный объект {@link PushTaskSavePoint}, без изображения акции и телефонов пользователей
     *
     * @param id идентификатор сохраненного состояния рассылки
     * @return облегченную версию сохраненного состояния задания на рассылку
     */
    @Query(value = "{'_id' : ?0}", fields = "{'task.promotion.image': 0, 'task.userStates.phoneNumber': 0}")
    Optional<PushTaskSavePoint> findLightSavePointById(String id);

    /**
     * Дает массив сокращенных объектов {@link PushTaskSavePoint}, список пользователей и данные об акции отсутствуют
     *
     * @return коллекцию облегченных версий сохраненных состояний задания на рассылку
     */
    @Query(value = "{}", fields = "{ 'task.promotion': 0, 'task.userStates': 0 }")
    Collection<PushTaskSavePoint> findLightSavePoints();
}

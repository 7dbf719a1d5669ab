package su.obvaza.telegram.infrastructure.database.repository;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

import su.obvaza.telegram.infrastructure.database.entity.DailyUserStatistics;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом {@link DailyUserStatistics}
 */
public interface DailyUserStatisticsRepository extends PagingCrudRepository<DailyUserStatistics, Long> {

    /**
     * Deletes every entry whose _id epoch day is strictly below the argument.
     */
    @Query(value = "{\'_id\': {\'$lt\': ?0}}", delete = true)
    void removeIfIdLessThen(Long epochDay);

    /**
     * Both bounds are inclusive: from <= _id <= to.
     */
    @Query("{\'_id\': {\'$gte\': ?0, \'$lte\': ?1}}")
    List<DailyUserStatistics> findByIdIntoRange(Long from, Long to);
}

/*
 * Spring Data MongoDB repository for promotions keyed by a String id.
 */
package su.obvaza.telegram.infrastructure.database.repository;

import java.util.Collection;

import org.springframework.data.mongodb.repository.Query;

import su.obvaza.telegram.infrastructure.database.entity.PromotionDao;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом {@link PromotionDao}
 */
public interface PromotionRepository extends PagingCrudRepository<PromotionDao, String> {


    /**
     * The given names are matched against _id, and only promotions flagged bonusPromotion are
     * kept, so unknown or non-bonus names yield no result.
     */
    @Query(value = "{ \'_id\': {\'$in\':?0}, \'bonusPromotion\': true }")
    Iterable<PromotionDao> findAllBonusPromotionsByName(Collection<String> names);
}

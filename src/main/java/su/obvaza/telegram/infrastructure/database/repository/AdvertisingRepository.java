/*
 * Spring Data MongoDB repository for advertising records keyed by a String id. Adds lookups by
 * phone and promotion, toggling of the active flag, and two filtered selections of active records.
 */
package su.obvaza.telegram.infrastructure.database.repository;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.Update;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом рекламы {@link AdvertisingDao}
 */
public interface AdvertisingRepository extends PagingCrudRepository<AdvertisingDao, String> {

    /**
     * With a single element, $all matches each document whose phones array contains the given
     * phone.
     */
    @Query("{'phones': {$all: [?0]}}")
    Collection<AdvertisingDao> findByPhone(String phone);

    Optional<AdvertisingDao> findByPromotion(String promotion);

    /**
     * The returned count is the number of documents removed; it is zero when no promotion matches.
     */
    Long deleteByPromotion(String promotion);

    /**
     * Only the active field of the document with this _id is changed; its other fields stay as
     * stored.
     */
    @Query(value = "{'_id': ?0}")
    @Update(value = "{$set: {'active': ?1}}")
    void updateActive(String id, boolean active);

    /**
     * Matches active records whose targetPhones field exists and either holds a value matching the
     * phone pattern at its end or is an empty array, so an empty list reaches every phone.
     */
    @Query("{$and: [{$or:[{$and:[{targetPhones: {$exists: true}}, {targetPhones: /?0$/}]}, " +
            "{$and:[{targetPhones: {$exists: true}}, {targetPhones: []}]}]}, {active: true}]" +
            "}")
    Collection<AdvertisingDao> getActualAdvertising(String phone);

    /**
     * Selects active records whose type is PERIOD_ACTIVE or SELECT_DAYS.
     */
    @Query("{$and:[{active: true}, { $or: [{type: 'PERIOD_ACTIVE'}, {type: 'SELECT_DAYS'}]}]}")
    Collection<AdvertisingDao> getPlannedAdvertising();
}

/*
 * Declares storage of advertising entries keyed by promotion name: create one with flags, type,
 * cron string, time window, mail id and phone numbers; find one as an Optional; delete by
 * promotion; and list current entry names for a client id.
 */
package su.obvaza.telegram.port.output;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public interface AdvertisingPort {
    void deleteByPromotion(String promotion);

    /**
     * phoneNumbers is a plain array; startTime and endTime bound the entry in time.
     */
    void createAdvertising(String promotion, boolean active, AdvertisingType type, boolean deletePromoAfterComplete, String cron,
                           LocalDateTime startTime, LocalDateTime endTime, String mailId, String[] phoneNumbers);

    Optional<AdvertisingDao> getAdvertisingByPromoName(String promotion);

    Collection<String> getNamesActualAdvertising(Long clientId);
}

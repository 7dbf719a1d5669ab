/*
 * Advertisement that is active between a start and an end time. AdvertisingScheduler casts
 * PERIOD_ACTIVE records to this class and activates the ad at startTime. At endTime it either
 * deletes the ad and its promotion or deactivates the ad, depending on deletePromoAfterComplete.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import java.time.LocalDateTime;

import lombok.Getter;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public class PeriodAdvertising extends AdvertisingDao implements AdvertisedPeriod {
    @Getter
    Boolean deletePromoAfterComplete;
    /**
     * Read in the system default zone; a time already past gives a negative delay, so the
     * scheduler runs that task at once.
     */
    @Getter
    private final LocalDateTime startTime;
    @Getter
    private final LocalDateTime endTime;

    /**
     * mailId comes before targetPhones here, the reverse of the superclass call.
     */
    public PeriodAdvertising(String promotion, Boolean active, AdvertisingType type, Boolean deletePromoAfterComplete, LocalDateTime startTime, LocalDateTime endTime, String mailId, String[] targetPhones) {
        super(promotion, active, type, targetPhones, mailId);
        this.deletePromoAfterComplete = deletePromoAfterComplete;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}

/*
 * Extends the advertisement view with start and end times and a delete-after-end flag, and gives
 * PERIOD_ACTIVE as the default type.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import java.time.LocalDateTime;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public interface AdvertisedPeriod extends Advertised {
    LocalDateTime getStartTime();
    LocalDateTime getEndTime();
    Boolean getDeletePromoAfterComplete();

    @Override
    default AdvertisingType getType() {
        return AdvertisingType.PERIOD_ACTIVE;
    }
}

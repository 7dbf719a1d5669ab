/*
 * Extends the advertisement view with a cron schedule string and gives SELECT_DAYS as the default
 * type.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public interface AdvertisedSelectDays extends Advertised {
    String getCron();

    @Override
    default AdvertisingType getType() {
        return AdvertisingType.SELECT_DAYS;
    }
}

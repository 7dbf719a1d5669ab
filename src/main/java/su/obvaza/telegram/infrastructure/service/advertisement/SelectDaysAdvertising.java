/*
 * Advertisement that is switched on by a six-field Spring cron string. AdvertisingScheduler
 * rejects an invalid cron with a RuntimeException and activates the ad at each firing. It
 * deactivates the ad at midnight on weekdays the cron leaves out.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import lombok.Getter;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public class SelectDaysAdvertising extends AdvertisingDao implements AdvertisedSelectDays {
    @Getter
    private final String cron;

    public SelectDaysAdvertising(String promotion, Boolean active, AdvertisingType type, String cron, String[] targetPhones, String mailId) {
        super(promotion, active, type, targetPhones, mailId);
        this.cron = cron;
    }
}

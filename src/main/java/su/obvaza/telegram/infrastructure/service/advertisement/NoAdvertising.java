/*
 * Advertisement that carries only the common fields and hands them to the AdvertisingDao
 * constructor; active is a primitive boolean here, so callers cannot pass null.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public class NoAdvertising extends AdvertisingDao implements Advertised {

    public NoAdvertising(String promotion, boolean active, AdvertisingType type, String[] targetPhones, String mailId) {
        super(promotion, active, type, targetPhones, mailId);
    }
}

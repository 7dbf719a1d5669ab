/*
 * Advertisement that carries only the common fields and hands all of them to the AdvertisingDao
 * constructor, with the type chosen by the caller.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public class AlwaysAdvertising extends AdvertisingDao implements Advertised {
    public AlwaysAdvertising(String promotion, Boolean active, AdvertisingType type, String[] targetPhones, String mailId) {
        super(promotion, active, type, targetPhones, mailId);
    }
}

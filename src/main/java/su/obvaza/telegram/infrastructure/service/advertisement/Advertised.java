/*
 * Read-only view of an advertisement's promotion, active flag, type, target phones and mail id.
 */
package su.obvaza.telegram.infrastructure.service.advertisement;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;

public interface Advertised {
    String getPromotion();
    Boolean getActive();
    AdvertisingType getType();
    String[] getTargetPhones();
    String getMailId();
}

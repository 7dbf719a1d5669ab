/*
 * The values stored in AdvertisingDao.type, persisted by constant name.
 */
package su.obvaza.telegram.infrastructure.database.entity;

public enum AdvertisingType {
    NO_ADVERTISING,
    ALWAYS_ACTIVE,
    PERIOD_ACTIVE,
    SELECT_DAYS;
}

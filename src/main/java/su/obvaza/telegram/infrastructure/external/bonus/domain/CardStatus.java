package su.obvaza.telegram.infrastructure.external.bonus.domain;

/**
 * Статусы карты
 */
public enum CardStatus {
    /**
     * Возможность списания и начисления бонусов по карте
     */
    EARN_PAY,

    /**
     * Полный запрет операций по карте
     */
    NO_OPERATION,

    /**
     * Разрешено только начисление бонусов по карте
     */
    EARN_ONLY,

    /**
     * Разрешено только списание бонусов с карты
     */
    PAY_ONLY,

    /**
     * UNKNOWN has no numeric code in findByValue, so it is never returned from there.
     */
    UNKNOWN;

    /**
     * Only codes 0, 1, 3 and 4 map to a status. Any other code, including 2, returns null rather
     * than UNKNOWN.
     */
    public static CardStatus findByValue(final int target){
        switch (target) {
            case 0 :
                return EARN_PAY;
            case 1 :
                return  NO_OPERATION;
            case 3 :
                return  EARN_ONLY;
            case 4 :
                return  PAY_ONLY;
        }
        return null;
    }

    /**
     * The mapping goes by constant name. UNKNOWN, and any constant added later without a case,
     * falls through to the domain UNKNOWN.
     */
    public su.obvaza.telegram.domain.CardStatus toDomain() {
        switch (this) {
            case EARN_PAY:
                return su.obvaza.telegram.domain.CardStatus.EARN_PAY;
            case NO_OPERATION:
                return su.obvaza.telegram.domain.CardStatus.NO_OPERATION;
            case EARN_ONLY:
                return su.obvaza.telegram.domain.CardStatus.EARN_ONLY;
            case PAY_ONLY:
                return su.obvaza.telegram.domain.CardStatus.PAY_ONLY;
            default:
                return su.obvaza.telegram.domain.CardStatus.UNKNOWN;
        }
    }
}

/*
 * Client gender with conversions to and from integer codes. MAN is 0 and WOMAN is 1; UNKNOWN, null
 * and any other code all convert to null, so getValueByInt never returns UNKNOWN.
 */
package su.obvaza.telegram.domain.valueobject;

public enum Gender {
    MAN,
    WOMAN,
    UNKNOWN;

    public static Integer getIntValue(Gender gender){

        if(gender==null)
            return null;

        return switch (gender){
            case MAN -> 0;
            case WOMAN -> 1;
            default -> null;
        };

    }

    public static Gender getValueByInt(Integer gender){

        if(gender==null)
            return null;

        return switch (gender){
            case 0 -> MAN;
            case 1 -> WOMAN;

            default -> null;
        };

    }

}

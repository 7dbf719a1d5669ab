/*
 * Checks that a string fits a character limit, 60 by default: null passes, and a 61-character
 * string fails under the default.
 */
package su.obvaza.telegram.share.validate;

public class LongStringValidator {
    private static final int DEFAULT_LIMIT = 60;

    private int limit;

    public LongStringValidator() {
        this(DEFAULT_LIMIT);
    }

    public LongStringValidator(int limit) {
        this.limit = limit;
    }

    public boolean validate(final String value) {
        if(value != null && value.length() > limit) {
            return false;
        }
        return true;
    }
}

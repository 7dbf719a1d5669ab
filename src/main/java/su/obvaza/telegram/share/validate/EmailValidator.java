package su.obvaza.telegram.share.validate;

import java.util.regex.Pattern;

/**
 * Checks the form local@domain.tld; null and blank values are rejected.
 */
public class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$",
            Pattern.UNICODE_CHARACTER_CLASS);

    public boolean validate(final String value) {
        return value != null && !value.isBlank() && EMAIL.matcher(value).matches();
    }
}

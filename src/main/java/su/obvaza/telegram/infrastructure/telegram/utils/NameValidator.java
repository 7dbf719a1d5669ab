/*
 * The three public methods differ only in the error key. They share one check: a pattern test on
 * the trimmed name, then a length test.
 */
package su.obvaza.telegram.infrastructure.telegram.utils;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import su.obvaza.telegram.infrastructure.exception.NameValidatorException;
import su.obvaza.telegram.share.validate.LongStringValidator;

/**
 * Проверка имени, отчества и фамилии клиента. При ошибке выбрасывается NameValidatorException, чье
 * сообщение - ключ текста, который бот отправляет клиенту.
 */
@UtilityClass
public class NameValidator {
    /**
     * Letters only, in words joined by a single space, apostrophe or hyphen. A hyphenated double
     * name passes, while two spaces in a row, digits or a trailing hyphen fail.
     */
    private static final Pattern NAME = Pattern.compile("^\\p{L}+([ '-]\\p{L}+)*$");

    public static void validateFirstName(String name) {
        validate(name, "incorrect_firstname");
    }

    public static void validateMiddleName(String name) {
        validate(name, "incorrect_middlename");
    }

    public static void validateLastName(String name) {
        validate(name, "incorrect_lastname");
    }

    private static void validate(String name, String errorKey) {
        // Leading and trailing spaces are allowed because the name is trimmed first. A null name
        // gets the field's own key instead of failing with a NullPointerException.
        if (name == null || !NAME.matcher(name.trim()).matches()) {
            throw new NameValidatorException(errorKey);
        }
        // The length is checked only after the pattern passes. A name that is both malformed and
        // too long therefore gets the field-specific key, not name_too_long.
        if (!new LongStringValidator().validate(name.trim())) {
            throw new NameValidatorException("name_too_long");
        }
    }
}

/*
 * Unchecked wrapper for an IOException met while reading a promotion, kept as cause.
 */
package su.obvaza.telegram.infrastructure.exception;

import java.io.IOException;

/**
 * Не удалось прочитать изображение акции
 */
public class PromotionParseException extends RuntimeException {

    public PromotionParseException(IOException cause) {
        super("Ошибка чтения акции", cause);
    }
}

/*
 * Unchecked wrapper for an IOException met while saving an image, kept as cause.
 */
package su.obvaza.telegram.infrastructure.exception;

import java.io.IOException;

/**
 * Не удалось сохранить изображение акции
 */
public class SaveImageException extends RuntimeException {

    public SaveImageException(IOException cause) {
        super("Ошибка сохранения изображения", cause);
    }
}

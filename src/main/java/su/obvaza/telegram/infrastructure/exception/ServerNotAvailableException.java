/*
 * Keeps the underlying failure as cause; the message text never varies.
 */
package su.obvaza.telegram.infrastructure.exception;

/**
 * Внешний сервер недоступен
 */
public class ServerNotAvailableException extends RuntimeException {

    public ServerNotAvailableException(Throwable cause) {
        super("Сервер недоступен", cause);
    }
}

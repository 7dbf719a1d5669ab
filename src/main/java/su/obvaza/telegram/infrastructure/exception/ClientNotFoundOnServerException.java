/*
 * Thrown when a client is not found; both constructors give the same fixed message, and only the
 * second sets description, which otherwise stays null.
 */
package su.obvaza.telegram.infrastructure.exception;

import lombok.Getter;

/**
 * Исключение, выбрасываемое, если клиент не найден на кассовом сервере
 */
@Getter
public class ClientNotFoundOnServerException extends RuntimeException {
    private String description;

    public ClientNotFoundOnServerException() {
        super("Клиент не найден на кассовом сервере");
    }

    public ClientNotFoundOnServerException(String description) {
        super("Клиент не найден на кассовом сервере");
        this.description = description;
    }
}

package su.obvaza.telegram.infrastructure.exception;

import lombok.Getter;

/**
 * Исключение, выбрасываемое, если клиента нельзя определить однозначно: под указанные параметры
 * попадают несколько клиентов
 */
@Getter
public class UnableToIdentifyClientException extends RuntimeException {
    private String description;

    /**
     * Description stays null with this constructor.
     */
    public UnableToIdentifyClientException() {
        super("Невозможно точно определить клиента. Под указанные параметры подходят несколько клиентов");
    }

    /**
     * Description is kept apart; getMessage always returns the fixed text without it.
     */
    public UnableToIdentifyClientException(String description) {
        super("Невозможно точно определить клиента. Под указанные параметры подходят несколько клиентов");
        this.description = description;
    }
}

/*
 * Unchecked exception whose message is a fixed prefix followed by the caller's details, appended
 * verbatim.
 */
package su.obvaza.telegram.infrastructure.exception;

public class CreateCardException extends RuntimeException {
    public CreateCardException(String details) {
        super("Не далось создать новую карту. Подробнее: " + details);
    }
}

package su.obvaza.telegram.infrastructure.exception;

/**
 * Исключение, выбрасываемое, если пользователь по указанному номеру не найден
 */
public class UserNotFoundException extends IllegalArgumentException {
    /**
     * Subtype of IllegalArgumentException, so handlers catching that also catch this.
     */
    public UserNotFoundException() {
        super("Пользователь по указанному номеру не найден");
    }
}

package su.obvaza.telegram.infrastructure.exception;

/**
 * Исключение, выбрасываемое в случае не предвиденной исключительной ситуации
 */
public class UnexpectedException extends RuntimeException {
    /**
     * The original exception is kept as the cause behind a fixed message.
     */
    public UnexpectedException(Exception e) {
        super("Неожиданная ошибка", e);
    }
}

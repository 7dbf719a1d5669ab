package su.obvaza.telegram.infrastructure.exception;

public class BirthDayValidationException extends RuntimeException{

    /**
     * The key of the reply text becomes the exception message unchanged.
     */
    public BirthDayValidationException(String messageKey) {
        super(messageKey);
    }
}

package su.obvaza.telegram.infrastructure.exception;

public class NameValidatorException extends RuntimeException{

    /**
     * The key of the reply text becomes the exception message unchanged.
     */
    public NameValidatorException(String messageKey) {
        super(messageKey);
    }
}

package su.obvaza.telegram.infrastructure.exception;

public class NameValidatorException extends RuntimeException{

    /**
     * The rejected name becomes the exception message unchanged.
     */
    public NameValidatorException(String name) {
        super(name);
    }
}

package su.obvaza.telegram.infrastructure.exception;

public class BirthDayValidationException extends RuntimeException{

    /**
     * The rejected date string becomes the exception message unchanged.
     */
    public BirthDayValidationException(String date) {
        super(date);
    }
}

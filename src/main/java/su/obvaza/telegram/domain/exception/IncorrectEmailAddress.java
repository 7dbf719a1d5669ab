package su.obvaza.telegram.domain.exception;

/**
 * Адрес электронной почты не прошел проверку
 */
public class IncorrectEmailAddress extends RuntimeException {

    public IncorrectEmailAddress() {
        super("Некорректный адрес электронной почты");
    }
}

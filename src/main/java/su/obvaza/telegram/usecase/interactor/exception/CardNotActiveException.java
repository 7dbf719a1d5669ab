/*
 * Unchecked exception for an inactive card, always created with the same fixed message.
 */
package su.obvaza.telegram.usecase.interactor.exception;

public class CardNotActiveException extends RuntimeException {
    public CardNotActiveException() {
        super("Карта неактивна");
    }
}

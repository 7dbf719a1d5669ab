/*
 * Unchecked exception with a fixed message about a card missing from the cash server.
 */
package su.obvaza.telegram.infrastructure.exception;

public class CardNotFoundOnServerException extends RuntimeException{

    public CardNotFoundOnServerException() {
        super("Карта не найдена на кассовом сервере");
    }
}

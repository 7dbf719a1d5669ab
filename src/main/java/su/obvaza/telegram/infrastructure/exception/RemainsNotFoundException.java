/*
 * Unchecked exception that carries the caller's message unchanged and adds no text of its own.
 */
package su.obvaza.telegram.infrastructure.exception;

public class RemainsNotFoundException extends RuntimeException {

    public RemainsNotFoundException(String message) {
        super(message);
    }
}

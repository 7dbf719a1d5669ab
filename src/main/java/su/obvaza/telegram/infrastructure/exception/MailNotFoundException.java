/*
 * Unchecked exception whose message ends with the id of the mail that was not found.
 */
package su.obvaza.telegram.infrastructure.exception;

public class MailNotFoundException extends RuntimeException {
    public MailNotFoundException(String mailId) {
        super("Не найдена рассылка с id " + mailId);
    }
}

/*
 * Unchecked exception whose fixed Russian message says a business process is already running for
 * the client.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

public class SomeUseCaseInProgressException extends RuntimeException {

  public SomeUseCaseInProgressException() {
    super("Для клиента уже выполняется бизнес процесс");
  }

}

package su.obvaza.telegram.usecase.interactor.exception;

/**
 * Операция вызвана без идентификатора клиента
 */
public class UsedEmptyId extends RuntimeException {

    public UsedEmptyId() {
        super("Не указан идентификатор клиента");
    }
}

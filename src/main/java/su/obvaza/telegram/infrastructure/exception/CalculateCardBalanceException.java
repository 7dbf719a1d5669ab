package su.obvaza.telegram.infrastructure.exception;

/**
 * Не удалось получить баланс карты из бонусного сервиса
 */
public class CalculateCardBalanceException extends RuntimeException {

    public CalculateCardBalanceException(Exception cause) {
        super("Ошибка расчета баланса карты", cause);
    }
}

package su.obvaza.telegram.infrastructure.telegram.view;

/**
 * Слушатель, который будет вызван после получения ввода пользователя
 */
@FunctionalInterface
public interface UserInputListener {

    /**
     * Вызов слушателя
     */
    void fire(String message);
}

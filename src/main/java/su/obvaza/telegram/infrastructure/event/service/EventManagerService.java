package su.obvaza.telegram.infrastructure.event.service;

/**
 * Интерфейс для сервиса управления событиями
 */
public interface EventManagerService {

    /**
     * Генерирует переход в режим таймаута из-за лимита созданных сообщений
     */
    void timeoutOnMessageLimit();
}

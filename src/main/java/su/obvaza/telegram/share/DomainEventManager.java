/*
 * Declares registering typed listeners per event class and publishing an event to them.
 */
package su.obvaza.telegram.share;

/**
 * Интерфейс Менеджера Доменных событий.
 */
public interface DomainEventManager {
    public <T extends DomainEvent> void subscribe(Class<T> eventType, DomainListener<T> listener);

    public <T extends DomainEvent> void publish(T event);
}

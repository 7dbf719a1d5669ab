package su.obvaza.telegram.event;

/**
 * интерфейс для слушателей доменных событий
 */

public interface EventListener<T extends DomainEvent> {

    void fireEvent(T event);

    /**
     * EventBus calls fireEvent only for events assignable to this class, subclasses included.
     */
    Class<T> getEventClass();
}

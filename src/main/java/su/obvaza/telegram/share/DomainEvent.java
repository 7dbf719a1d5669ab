/*
 * Base class for domain events; getEventType reports the runtime subclass.
 */
package su.obvaza.telegram.share;

public abstract class DomainEvent {
    public Class<? extends DomainEvent> getEventType() {
        return getClass();
    }
}

/*
 * Single-method callback that receives a domain event of type T.
 */
package su.obvaza.telegram.share;

public interface DomainListener<T extends DomainEvent> {
    public void react(T domainEvent);
}

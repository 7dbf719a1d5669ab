/*
 * Marker type for events published through EventBus; it declares no members.
 */
package su.obvaza.telegram.event;

public interface DomainEvent {

}

/*
 * Publishes each domain event synchronously to every listener whose declared event class is the
 * event's class or one of its supertypes.
 */
package su.obvaza.telegram.event;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventBus {

    /**
     * Spring injects all EventListener beans here, replacing the initial empty set.
     */
    @Autowired
    private Set<EventListener<? extends DomainEvent>> listeners = new HashSet<>();

    public void addEvent(DomainEvent domainEvent){
        for(EventListener listener : listeners){
            if(listener.getEventClass().isAssignableFrom(domainEvent.getClass())) {
                listener.fireEvent(domainEvent);
            }
        }
    }
}

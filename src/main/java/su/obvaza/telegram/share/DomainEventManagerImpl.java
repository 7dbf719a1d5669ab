/*
 * Keeps an in-memory map from event class to listener sets in a Spring service and dispatches
 * synchronously on the publishing thread. Subscribe wraps each listener in an adapter ordered by a
 * random UUID, since ConcurrentSkipListSet needs comparable elements; publish looks up the event's
 * exact runtime class and calls each listener in turn.
 */
package su.obvaza.telegram.share;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import lombok.Getter;

import org.springframework.stereotype.Service;

@Service
public class DomainEventManagerImpl implements DomainEventManager {
    final Map<Class<? extends DomainEvent>, Collection<DomainListener<? extends DomainEvent>>> listeners
            = new ConcurrentHashMap<>();
    @Override
    public <T extends DomainEvent> void subscribe(Class<T> eventType, DomainListener<T> listener) {
        // Atomic putIfAbsent lets concurrent first subscriptions share one set; the set built when
        // one already exists is discarded.
        listeners.putIfAbsent(eventType, new ConcurrentSkipListSet<>());
        // Each adapter has a fresh UUID, so subscribing the same listener twice makes it react
        // twice; call order follows UUID strings, not subscription order.
        listeners.get(eventType).add(new CompareListenerAdapter<>(listener));
    }

    @Override
    public <T extends DomainEvent> void publish(T event) {
        // Subclass events do not reach supertype subscribers; with no entry publish does nothing,
        // and a throwing listener stops the rest.
        listeners.getOrDefault(event.getClass(), new ArrayList<>()).forEach(listener -> {
            ((DomainListener<T>)listener).react(event);
        });
    }

    private static class CompareListenerAdapter<T extends DomainEvent> implements DomainListener<T>, Comparable<CompareListenerAdapter<T>>{
        private final DomainListener<T> originalListener;
        @Getter
        private final String value;
        public CompareListenerAdapter(DomainListener<T> listener) {
            this.value = UUID.randomUUID().toString();
            this.originalListener = listener;
        }

        @Override
        public int compareTo(CompareListenerAdapter<T> o) {
            if(o == null || o.getValue() == null || value == null) {
                throw new IllegalArgumentException("Сравнение слушателей привело к ошибки - один из слушателей или его поле равно null. В штатном режиме такого произойти не может");
            }
            // equals and hashCode also use only value, keeping them consistent with this ordering.
            return value.compareTo(o.getValue());
        }

        @Override
        public boolean equals(Object obj) {
            if(obj != null && CompareListenerAdapter.class.isAssignableFrom(obj.getClass())) {
                CompareListenerAdapter<T> o = (CompareListenerAdapter<T>)obj;
                if(o.getValue() == null || value == null) {
                    throw new IllegalArgumentException("Сравнение слушателей привело к ошибки - один из слушателей или его поле равно null. В штатном режиме такого произойти не может");
                }
                return value.equals(o.getValue());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
        @Override
        public void react(T domainEvent) {
            originalListener.react(domainEvent);
        }
    }
}

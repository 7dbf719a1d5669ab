/*
 * Event carrying the chat id of a user who unsubscribed and the time it happened.
 */
package su.obvaza.telegram.event;

import java.time.LocalDateTime;

public record UserUnsubscibedEvent(
        Long chatId,
        LocalDateTime unSubscribedTime
) implements DomainEvent {
}

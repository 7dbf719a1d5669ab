/*
 * Event carrying the chat id of a newly subscribed user and the time it subscribed.
 */
package su.obvaza.telegram.event;

import java.time.LocalDateTime;

public record NewUserSubscribedEvent(
        Long chatId,
        LocalDateTime subscribedTime
) implements DomainEvent {

}

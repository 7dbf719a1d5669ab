/*
 * Counts each chat's subscription in daily statistics at most once per cache lifetime. Events are
 * checked against a Guava cache of chat ids. On a miss, the statistics for the event's date are
 * adjusted and the id is cached, so repeats inside the window are only logged. Failures are
 * logged, never thrown back to the caller.
 */
package su.obvaza.telegram.usecase.rule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.event.EventListener;
import su.obvaza.telegram.event.NewUserSubscribedEvent;
import su.obvaza.telegram.port.output.UserStatisticPort;

@Slf4j
@Component
@AllArgsConstructor
public class AddSubscribedUserToStatisticsRule implements EventListener<NewUserSubscribedEvent> {
    // Chats already counted within the cache lifetime
    private final LoadingCache<Long, Long> subscribedUserCache;
    private final UserStatisticPort userStatisticPort;

    @Autowired
    public AddSubscribedUserToStatisticsRule(UserStatisticPort userStatisticPort,
                                             @Value("${su.obvaza.telegram.usecase.rule.subscribeuser.cache.duration:1}") Long lifeTimeAmount,
                                             @Value("${su.obvaza.telegram.usecase.rule.subscribeuser.cache.unit:DAYS}") String lifeTimeUnit) {
        subscribedUserCache = CacheBuilder.newBuilder()
                .expireAfterWrite(lifeTimeAmount, "DAYS".equals(lifeTimeUnit) ? TimeUnit.DAYS : TimeUnit.MINUTES)
                .build(new CacheLoader<>() {
                    @Override
                    public Long load(Long key) throws Exception {
                        return key;
                    }
                });
        this.userStatisticPort = userStatisticPort;
    }

    @Override
    public void fireEvent(NewUserSubscribedEvent event) {
        try {
            // The window runs from the first count, not from midnight: with the defaults, a chat
            // subscribing at 10:00 and again at 09:00 the next day is counted once.
            if (subscribedUserCache.getIfPresent(event.chatId()) != null) {
                log.debug("User {} has already subscribed today", event.chatId());
            } else {
                userStatisticPort.adjustStatisticsForTheDay(event.subscribedTime().toLocalDate(), 1, 0);
                // The chat is cached only after the adjustment succeeds, so a failed update leaves
                // it uncounted and the next event tries again.
                subscribedUserCache.getUnchecked(event.chatId());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public Class<NewUserSubscribedEvent> getEventClass() {
        return NewUserSubscribedEvent.class;
    }
}

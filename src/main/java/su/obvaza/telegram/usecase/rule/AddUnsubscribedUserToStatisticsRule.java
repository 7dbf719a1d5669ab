/*
 * Counts each chat's unsubscription in daily statistics at most once per cache lifetime. It
 * mirrors the subscription rule but adds to the second count instead of the first. A Guava cache
 * of chat ids filters out repeats. On a miss, the statistics for the event date are adjusted and
 * the id is cached. Any failure is logged and swallowed.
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
import su.obvaza.telegram.event.UserUnsubscibedEvent;
import su.obvaza.telegram.port.output.UserStatisticPort;

@Slf4j
@Component
@AllArgsConstructor
public class AddUnsubscribedUserToStatisticsRule implements EventListener<UserUnsubscibedEvent> {
    // Chats already counted within the cache lifetime
    private final LoadingCache<Long, Long> unsubscribedUserCache;
    private final UserStatisticPort userStatisticPort;

    @Autowired
    public AddUnsubscribedUserToStatisticsRule(UserStatisticPort userStatisticPort,
                                               @Value("${su.obvaza.telegram.usecase.rule.unsubscribeuser.cache.duration:1}") Long lifeTimeAmount,
                                               @Value("${su.obvaza.telegram.usecase.rule.unsubscribeuser.cache.unit:DAYS}") String lifeTimeUnit) {
        unsubscribedUserCache = CacheBuilder.newBuilder()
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
    public void fireEvent(UserUnsubscibedEvent event) {
        try {
            if (unsubscribedUserCache.getIfPresent(event.chatId()) != null) {
                log.debug("User {} has already unsubscribed today", event.chatId());
            } else {
                // The day comes from the event's own unsubscribe time rather than the current
                // clock.
                userStatisticPort.adjustStatisticsForTheDay(event.unSubscribedTime().toLocalDate(), 0, 1);
                // Unlike getUnchecked, get declares ExecutionException, which the catch below
                // absorbs; the identity loader itself never throws. Caching happens only after a
                // successful adjustment, so a failure is retried on the next event.
                unsubscribedUserCache.get(event.chatId());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public Class<UserUnsubscibedEvent> getEventClass() {
        return UserUnsubscibedEvent.class;
    }
}

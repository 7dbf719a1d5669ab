/*
 * Runs one-shot mailings. Each delayed task is scheduled once on the base class's executor, for
 * its sending date read in the system default time zone. When the task fires, the base class
 * reloads the mail and sends it. If the mail record is missing, the task cancels itself instead of
 * letting the exception escape.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import java.time.ZoneId;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.port.PromotionPortImpl;
import su.obvaza.telegram.infrastructure.database.repository.MailRepository;
import su.obvaza.telegram.infrastructure.exception.MailNotFoundException;
import su.obvaza.telegram.infrastructure.queue.push.QueuePushMessage;
import su.obvaza.telegram.infrastructure.service.BonusesUserService;

@Slf4j
@Service
public class DelayedTaskService extends MailingTaskService<IDelayedTask> {

    public DelayedTaskService(@Autowired MailRepository mailRepository, @Autowired QueuePushMessage queuePushMessage,
                              @Autowired PromotionPortImpl promotionPort, @Autowired BonusesUserService bonusesUserService,
                              @Value("${mail.thread.pool.size:5}") int threadPoolSize) {
        super(mailRepository, queuePushMessage, promotionPort, bonusesUserService, threadPoolSize);
    }

    @Override
    protected ScheduledFuture<?> createTask(IDelayedTask task) {
        // The sending date is a LocalDateTime, so it is turned into an instant through the JVM
        // default zone. A date already in the past gives a non-positive delay, and the executor
        // runs the task at once.
        return executor.schedule(() -> {
                    try {
                        sendMail(task.getMailId());
                    } catch (MailNotFoundException exception) {
                        log.warn("Отмена рассылки {} по причине: {}", task.getMailId(), exception.getMessage(), exception);
                        // Marks the future cancelled, so the base class's periodic cleanup drops
                        // the entry and deletes the mail's record.
                        cancelTask(task.getMailId());
                    }
                },
                task.getSendingDate()
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
    }
}

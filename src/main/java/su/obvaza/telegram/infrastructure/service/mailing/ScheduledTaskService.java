/*
 * Runs recurring mailings on a cron trigger through the base class's scheduler. At each firing the
 * mail is sent only if its start time has passed. The task cancels itself when the cron's next
 * firing would fall after the end time, or when there is no next firing. A missing mail record
 * also cancels it. All times are local date-times read in the system default zone.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.port.PromotionPortImpl;
import su.obvaza.telegram.infrastructure.database.repository.MailRepository;
import su.obvaza.telegram.infrastructure.exception.MailNotFoundException;
import su.obvaza.telegram.infrastructure.queue.push.QueuePushMessage;
import su.obvaza.telegram.infrastructure.service.BonusesUserService;

@Slf4j
@Service
public class ScheduledTaskService extends MailingTaskService<IScheduledTask> {

    public ScheduledTaskService(@Autowired MailRepository mailRepository, @Autowired QueuePushMessage queuePushMessage,
                                @Autowired PromotionPortImpl promotionPort, @Autowired BonusesUserService bonusesUserService,
                                @Value("${mail.thread.pool.size:5}") int threadPoolSize) {
        super(mailRepository, queuePushMessage, promotionPort, bonusesUserService, threadPoolSize);
    }

    @Override
    protected ScheduledFuture<?> createTask(IScheduledTask task) {
        // An invalid cron string makes this constructor throw, so addTask fails before the new
        // future is stored, though any earlier task with the same id has already been cancelled by
        // then.
        CronTrigger trigger = new CronTrigger(task.getCron());
        return executor.schedule(() -> {
            try {
                // Firings before the start time are skipped, not delayed. With an hourly cron and
                // a start at 10:30, the 10:00 firing sends nothing, and 11:00 is the first send.
                if (task.getStartTime().isBefore(LocalDateTime.now())) {
                    sendMail(task.getMailId());
                }
                // A fresh context with no last execution makes the trigger compute from the
                // current time, giving the firing after this one.
                Date nextExecution = trigger.nextExecutionTime(new SimpleTriggerContext());
                // When the next firing falls past the end time, this run is the last. With a daily
                // 09:00 cron and an end at 12:00 on day 5, the day-5 run sends and then cancels. A
                // null end time never cancels here.
                if (task.getEndTime() != null && (
                        nextExecution == null || nextExecution.after(
                                Date.from(
                                        task.getEndTime()
                                                .atZone(ZoneId.systemDefault()).toInstant()
                                )
                        )
                )
                ) {
                    cancelTask(task.getMailId());
                }
            } catch (MailNotFoundException exception) {
                log.warn("Отмена рассылки {} по причине: {}", task.getMailId(), exception.getMessage(), exception);
                cancelTask(task.getMailId());
            }
        }, trigger);
    }

}

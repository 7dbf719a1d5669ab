/*
 * Entry point for mailings. It passes each new task, by its type, to the delayed or the scheduled
 * service. Cancelling by id goes to both services, so the caller does not need the mail's type.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MailingTaskFactory {

    @Autowired
    private ScheduledTaskService scheduledTaskService;

    @Autowired
    private DelayedTaskService delayedTaskService;

    public void addMail(IMailingTask task) {
        switch (task.getMailType()) {
            case DELAYED -> delayedTaskService.addTask((IDelayedTask) task);
            case SCHEDULED -> scheduledTaskService.addTask((IScheduledTask) task);
            // Any other type is rejected rather than dropped silently.
            default -> {
                log.error("Unknown mailing task type {}", task.getClass());
                throw new IllegalArgumentException("Unknown mailing task type");
            }
        }
    }

    public void cancelMail(String mailId) {
        // An id a service does not hold has no effect there, so calling both services is enough.
        scheduledTaskService.cancelTask(mailId);
        delayedTaskService.cancelTask(mailId);
    }
}

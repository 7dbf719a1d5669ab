/*
 * Shared scheduling core for mailings. Each subclass turns a task into a future on this instance's
 * own scheduler, and the futures are kept by mail id: adding a mail again replaces its old run,
 * and cancelling stops further runs. A job each minute deletes the stored record of every mail
 * whose future is cancelled or done, then forgets that future. When a task fires, sendMail reloads
 * the mail by id, resolves its promotion and recipients, and hands them to the push queue.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.port.PromotionPortImpl;
import su.obvaza.telegram.infrastructure.database.repository.MailRepository;
import su.obvaza.telegram.infrastructure.exception.MailNotFoundException;
import su.obvaza.telegram.infrastructure.queue.push.QueuePushMessage;
import su.obvaza.telegram.infrastructure.service.BonusesUserService;

@Slf4j
public abstract class MailingTaskService<T extends IMailingTask> {

    protected MailRepository mailRepository;
    protected QueuePushMessage queuePushMessage;
    protected PromotionPortImpl promotionPort;
    protected BonusesUserService bonusesUserService;

    /**
     * Each subclass instance has its own pool. Remove-on-cancel takes cancelled runs out of the
     * work queue at once instead of at their due time.
     */
    protected final ThreadPoolTaskScheduler executor;
    /**
     * A concurrent map, because callers add entries while the cleanup job and the running tasks'
     * own cancellations touch it from other threads.
     */
    protected final Map<String, Future<?>> currentTasks;

    public MailingTaskService(MailRepository mailRepository, QueuePushMessage queuePushMessage,
                              PromotionPortImpl promotionPort, BonusesUserService bonusesUserService,
                              int threadPoolSize) {
        this.mailRepository = mailRepository;
        this.queuePushMessage = queuePushMessage;
        this.promotionPort = promotionPort;
        this.bonusesUserService = bonusesUserService;
        this.executor = new ThreadPoolTaskScheduler();
        this.executor.setPoolSize(threadPoolSize);
        this.executor.setRemoveOnCancelPolicy(true);
        this.executor.initialize();
        this.currentTasks = new ConcurrentHashMap<>();
    }

    protected abstract Future<?> createTask(T task);

    /**
     * Mails are scheduled again from their records at the next start.
     */
    @PreDestroy
    public void shutdown() {
        executor.shutdown();
    }

    public final void addTask(T task) {
        // Adding the same mail id again interrupts its old run, even in the middle of a send,
        // before the new schedule is stored.
        Future<?> currentTask = currentTasks.get(task.getMailId());
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTasks.put(task.getMailId(), createTask(task));
    }

    public final void cancelTask(String taskId) {
        Future<?> task = currentTasks.get(taskId);
        if (task != null) {
            // cancel(false) lets a send already in progress finish. The entry stays in the map
            // until the cleanup sees it cancelled and deletes the record.
            task.cancel(false);
        }
    }

    /**
     * Runs at second 30 of every minute. It deletes the record of each mail whose future was
     * cancelled or has completed, such as a delayed mail up to a minute after it was sent, then
     * removes those entries.
     */
    @Scheduled(cron = "30 * * * * ?")
    private void removeEndedTasks() {
        currentTasks.forEach((mailId, future) -> {
            if (future.isCancelled() || future.isDone()) {
                mailRepository.deleteById(mailId);
            }
        });
        currentTasks.entrySet().removeIf(entry ->
                entry.getValue().isCancelled() || entry.getValue().isDone()
        );
    }

    protected void sendMail(String mailId) {
        // The mail is reloaded by id when the task runs, so edits saved after scheduling are used.
        // A missing record throws MailNotFoundException, which both subclasses turn into a
        // cancellation.
        IMailingTask mail = mailRepository.findById(mailId)
                .orElseThrow(() -> new MailNotFoundException(mailId));
        String[] targetPhones = mail.getTargetPhones();
        Promotion sendingPromo = promotionPort.getPromotionByName(mail.getPromotionName());
        addPushTask(targetPhones, mail, sendingPromo);
    }

    private void addPushTask(String[] targetPhones, IMailingTask mail, Promotion sendingPromo) {
        try {
            // Without target phones the mail goes to all users
            Iterable<BonusesUser> bonusesUsers = bonusesUserService.getBonusesUsers(mail.getGender(),
                    targetPhones != null && targetPhones.length != 0
                            ? bonusesUserService.findUsersByPhoneNumbers(targetPhones)
                            : bonusesUserService.findAll());
            queuePushMessage.addPushTask(sendingPromo, bonusesUsers);
        } catch (ExecutionException e) {
            // Checked lookup failures are rethrown unchecked, because the scheduled Runnable
            // cannot throw checked exceptions.
            throw new IllegalStateException("Ошибка обработки списка номеров для рассылки " + mail.getMailId(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread still sees it; addTask's cancel(true)
            // is one source of such an interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Во время обработки списка номеров для рассылки работа потока была прервана "
                    + mail.getMailId(), e);
        }
    }

}

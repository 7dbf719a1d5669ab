/*
 * Queues outgoing Bot API calls by priority and sends them within the Counter's ticket limit.
 * sendMessage wraps a method in a promise and enqueues it. A SendProcessor thread, started after
 * construction, looks at the head, reserves a ticket and runs the call on a new thread. The
 * promise is completed with the resulting Message or with an error. The ticket is released in
 * finally, so failed sends also hold their slot for a second.
 */
package su.obvaza.telegram.infrastructure.telegram;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.PriorityBlockingQueue;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.botapimethods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageMedia;
import org.telegram.telegrambots.meta.api.objects.message.Message;

@Component
public class TelegramMessageOutPort {

    private final TelegramAccountingBot bot;

    private final Counter counter;

    public TelegramMessageOutPort(TelegramAccountingBot bot, Counter counter) {
        this.bot = bot;
        this.counter = counter;
    }

    /**
     * Lower numbers come first, so priority 0 is sent before 5. Equal priorities have no set
     * order. The 50 is only the initial capacity; the queue is unbounded.
     */
    private final PriorityBlockingQueue<TaskExecuteMethodPromise> queue = new PriorityBlockingQueue<>(50,
            (o1, o2) -> Integer.compare(o1.getPriority(), o2.getPriority()));

    public TaskExecuteMethodPromise sendMessage(PartialBotApiMethod<?> method,  int priority) {
        TaskExecuteMethodPromise promise = new TaskExecuteMethodPromise(method, priority);
        queue.add(promise);
        return promise;
    }

    @PostConstruct
    public void startMonitoringQueue() {
        new SendProcessor().start();
    }

    private class SendProcessor extends Thread {

        public SendProcessor() {
            setName("SendProcessor Thread");
        }
        @Override
        public void run() {
            // Only the head is examined. When no ticket is available it stays queued and is
            // retried on the next pass, and every entry behind it waits too.
            while (true) {
                if(!queue.isEmpty()) {
                    TaskExecuteMethodPromise promise = queue.peek();
                    if(promise != null) {
                        Ticket ticket = counter.reserveTicket(promise.getPriority());
                        if(ticket!=null) {
                            queue.remove(promise);
                            new Thread(() -> {
                                try {
                                    PartialBotApiMethod<?> method = promise.getMethod();
                                    final Message message;
                                    // SendPhoto is checked before the generic BotApiMethod branch.
                                    // Any other method type ends in IllegalArgumentException,
                                    // which reaches the caller through promise.error.
                                    if(method instanceof SendPhoto) {
                                        message = bot.translatedExecute((SendPhoto) method);
                                    } else if (method instanceof BotApiMethod) {
                                        message = (Message) bot.execute((BotApiMethod<?>)method);
                                    } else if (method instanceof EditMessageMedia) {
                                        message = (Message)bot.execute((EditMessageMedia)method);
                                    } else {
                                        throw new IllegalArgumentException();
                                    }
                                    promise.done(message);
                                } catch (Exception ex) {
                                    // Wrapping in RuntimeException lets waitCompleteExecuted
                                    // rethrow checked Telegram errors unchecked.
                                    promise.error(new RuntimeException(ex));
                                } finally {
                                    counter.releaseTicket(ticket);
                                }

                            }).start();
                        }
                    }

                }
            }
        }
    }
}

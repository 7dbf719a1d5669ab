package su.obvaza.telegram.infrastructure.telegram;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.concurrent.CountDownLatch;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.objects.message.Message;

/**
 * Passes one send's result from the sending thread to the caller waiting on it. Either done or
 * error releases every waiter through the latch.
 */
@RequiredArgsConstructor
public class TaskExecuteMethodPromise {
    @Getter
    private final PartialBotApiMethod<?> method;
    @Getter
    private final int priority;

    private Boolean isDone=FALSE;

    private Message message;

    private RuntimeException exception;

    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Waits as awaitDone does. The exception passed to error is rethrown here.
     */
    public Message waitCompleteExecuted() {
        awaitDone();
        if(exception != null) {
            throw exception;
        }
        return message;
    }

    /**
     * Same wait, but an error is not thrown. After error(), this returns null.
     */
    public Message safeExceptionWaitCompleteExecuted() {
        awaitDone();
        return message;
    }

    /**
     * Waits until done or error is called. An interrupt does not end the wait: it is remembered and
     * the flag set again once the wait is over.
     */
    private void awaitDone() {
        boolean interrupted = false;
        while (FALSE.equals(isDone)) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void done(Message message) {
        this.message = message;
        // The result is stored before countDown so released waiters read it.
        this.isDone = TRUE;
        latch.countDown();
    }

    public void error(RuntimeException exception) {
        this.exception = exception;
        this.isDone = TRUE;
        latch.countDown();
    }
}

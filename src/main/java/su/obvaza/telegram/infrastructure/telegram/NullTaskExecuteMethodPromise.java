/*
 * A promise with no method and priority 0 that never blocks: both wait methods return a new empty
 * Message at once.
 */
package su.obvaza.telegram.infrastructure.telegram;

import org.telegram.telegrambots.meta.api.objects.message.Message;

public class NullTaskExecuteMethodPromise extends TaskExecuteMethodPromise {
    public NullTaskExecuteMethodPromise() {
        super(null, 0);
    }

    @Override
    public Message waitCompleteExecuted() {
        return new Message();
    }

    @Override
    public Message safeExceptionWaitCompleteExecuted() {
        return new Message();
    }
}

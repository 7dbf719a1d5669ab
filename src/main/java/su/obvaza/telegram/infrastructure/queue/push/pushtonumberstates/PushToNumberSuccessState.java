/*
 * Terminal per-recipient state reached after a request was handed to the Telegram out port. It
 * keeps the returned promise, exposed through a Lombok getter, and reports SUCCESS.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import lombok.AllArgsConstructor;
import lombok.Getter;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.telegram.TaskExecuteMethodPromise;

@Getter
@AllArgsConstructor
public class PushToNumberSuccessState implements PushToNumberState {

    /**
     * Delegates to the all-args constructor with a null promise, so getPromise can return null for
     * states built this way.
     */
    public PushToNumberSuccessState() {
        this(null);
    }

    private final TaskExecuteMethodPromise promise;
    private static final String DESCRIPTION = "Успешно отправлено";
    private static final String STATE_MESSAGE = PushToNumberStateUtils.SUCCESS;

    @Override
    public PushToNumberState send(Long chatId, Promotion promotion) {
        return null;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getStateMessage() {
        return STATE_MESSAGE;
    }
}

/*
 * Starting per-recipient state; its send only decides the next state and sends nothing itself.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import su.obvaza.telegram.domain.Promotion;

public class PushToNumberWaitingState implements PushToNumberState {

    private static final String DESCRIPTION = "Ожидает отправки";
    private static final String STATE_MESSAGE = PushToNumberStateUtils.WAITING;

    @Override
    public PushToNumberState send(Long chatId, Promotion promotion) {
        // A null chat id leads to the not-found state, and any other id leads to in-progress,
        // whose send performs the actual delivery.
        if (chatId == null) {
            return new PushToNumberNotFoundState();
        }
        return new PushToNumberInProgressState();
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

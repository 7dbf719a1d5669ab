/*
 * Terminal per-recipient state for a delivery that threw while being built or submitted; it
 * reports the FAILED code and yields no next state.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import su.obvaza.telegram.domain.Promotion;

public class PushToNumberFailedState implements PushToNumberState {

    private static final String DESCRIPTION = "При отправке была ошибка";
    private static final String STATE_MESSAGE = PushToNumberStateUtils.FAILED;

    @Override
    public PushToNumberState send(Long chatId, Promotion promotion) {
        // Returning null means no further transition comes from this state.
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

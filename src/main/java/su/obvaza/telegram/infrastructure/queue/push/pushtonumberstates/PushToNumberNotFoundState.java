package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import su.obvaza.telegram.domain.Promotion;

/**
 * The task could not find the user: a terminal state, send returns null.
 */
public class PushToNumberNotFoundState implements PushToNumberState {

    private static final String DESCRIPTION = "Пользователь не найден";
    private static final String STATE_MESSAGE = PushToNumberStateUtils.NOT_FOUND;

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

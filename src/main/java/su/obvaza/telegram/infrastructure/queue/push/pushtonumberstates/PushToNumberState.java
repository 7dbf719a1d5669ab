/*
 * Per-recipient delivery state: send returns the next state, and the getters give a readable
 * description and a status code.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import su.obvaza.telegram.domain.Promotion;

public interface PushToNumberState {
    PushToNumberState send(Long chatId, Promotion promotion);
    String getDescription();
    String getStateMessage();
}

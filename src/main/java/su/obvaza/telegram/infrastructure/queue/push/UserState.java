/*
 * Tracks one recipient: chat id, cleaned phone number and a per-number state that starts as
 * Waiting. send asks the current state to send and, for as long as it returns a next state, adopts
 * that state and sends again. A chain of states can therefore advance within a single call.
 * getPromise exposes the pending send only in the success state.
 */
package su.obvaza.telegram.infrastructure.queue.push;

import lombok.Getter;
import lombok.Setter;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberSuccessState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberWaitingState;
import su.obvaza.telegram.infrastructure.telegram.NullTaskExecuteMethodPromise;
import su.obvaza.telegram.infrastructure.telegram.TaskExecuteMethodPromise;

@Getter
@Setter
public class UserState {
    private final Long chatId;
    private final String phoneNumber;
    private PushToNumberState state;

    public UserState(final Long chatId, final String phoneNumber) {
        this.chatId = chatId;
        this.phoneNumber = phoneNumber;
        state = new PushToNumberWaitingState();
    }

    // keeps sending while the current state hands over a next state
    public void send(Promotion promotion) {
        // Each hand-over adds one recursive call; the chain ends only when a state returns null.
        PushToNumberState nextState = state.send(chatId, promotion);
        if (nextState != null) {
            state = nextState;
            send(promotion);
        }
    }

    public String getDescription() {
        return state.getDescription();
    }

    public String getStateMessage() {
        return state.getStateMessage();
    }

    public TaskExecuteMethodPromise getPromise() {
        // Any other state yields a null-object promise, so PushTask always gets a non-null value
        // to wait on.
        return state instanceof PushToNumberSuccessState
                ? ((PushToNumberSuccessState) state).getPromise()
                : new NullTaskExecuteMethodPromise();
    }

}

/*
 * Offers a chat a toggle for its promotion subscription. It reads the client's personal data and
 * picks the button and message text from the current state. It registers a button that writes the
 * opposite state, reports the change and reopens the start menu. A second button returns to the
 * start menu with nothing changed.
 */
package su.obvaza.telegram.infrastructure.command;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.ITextScreen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.usecase.FetchPersonalDataUseCase;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class UpdateSubscribeToPromotionCommand implements TCommand {

    @Override
    public void execute(Long chatId, String ...params) {
        ITextScreen textScreen = ViewFactory.resolve(TextScreenImpl.class);
        FetchPersonalDataUseCase useCase = UseCaseFactory.fetchPersonalDataUseCase();
        ClientPersonalData initClientPersonalData = useCase.execute(chatId);

        // Only a subscriptionAdj of exactly 1 counts as subscribed. A null or any other value is
        // treated as not subscribed, so the button offers subscribing.
        boolean isClientSubscribe = initClientPersonalData.getSubscriptionAdj() != null
                && initClientPersonalData.getSubscriptionAdj() == 1;

        // Computed once here and captured by the button, so a press writes the opposite of what
        // was read when the screen was built, not of a fresh read.
        boolean subscribeFlag = !isClientSubscribe;

        textScreen.addButton(isClientSubscribe ? "unsubscribe_promotion_submit_button" : "subscribe_promotion_submit_button", () -> {
            updateClientReceivingPromotion(initClientPersonalData, subscribeFlag);
            postSubscriptionAction(subscribeFlag, chatId);
        });

        textScreen.setText(isClientSubscribe ? "unsubscribe_promotion_message" : "subscribe_promotion_message");
        textScreen.addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        textScreen.load();
    }

    private static void updateClientReceivingPromotion(final ClientPersonalData clientPersonalData, final boolean subscribe) {
        // updateSubscription yields the data to save, which is then passed to the update use case.
        ClientPersonalData data = clientPersonalData.updateSubscription(subscribe);
        UseCaseFactory.updateClientPersonalDataUseCase().execute(data);
    }

    private static void postSubscriptionAction(boolean subscribed, long chatId) {
        String text = subscribed ? "subscribed_post_message" : "unsubscribed_post_message";
        var message = new SendMessage(String.valueOf(chatId), text);
        // The start menu is opened only after waitCompleteExecuted returns, so the confirmation
        // message is sent before the menu.
        TelegramContext
                .getBean(TelegramMessageOutPort.class)
                .sendMessage(message, 1)
                .waitCompleteExecuted();
        CommandFactory.resolve(StartCommand.class).execute(chatId);
    }
}

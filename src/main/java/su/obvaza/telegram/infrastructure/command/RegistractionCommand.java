/*
 * Registers a chat by asking the user to share a contact and then looking up a card by that phone
 * number. execute only shows the contact request screen, and the rest runs in the callback once a
 * contact arrives. The callback removes the reply keyboard and joins the client. It then passes
 * the client and phone to ClientAutoDetectionUseCase and reads the card from the result. After
 * that it may add a welcome bonus, may set a subscription and finally runs the start command. Two
 * properties, both false by default, switch on auto-subscription and a new-user screen for a
 * client or card that is not found.
 */
package su.obvaza.telegram.infrastructure.command;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardRemove;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.exception.CardNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.ClientNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.CreateNewUserScreen;
import su.obvaza.telegram.infrastructure.telegram.view.RequestContactScreen;
import su.obvaza.telegram.usecase.ClientAutoDetectionUseCase;
import su.obvaza.telegram.usecase.JoinClientUseCase;
import su.obvaza.telegram.usecase.UpdateClientPersonalDataUseCase;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.ALL)
public class RegistractionCommand implements TCommand {

    /**
     * When true, a ClientNotFoundOnServerException or CardNotFoundOnServerException in the
     * callback opens CreateNewUserScreen. When false, the exception is rethrown.
     */
    @Value("${su.obvaza.telegram.bot.registration.card.enable:false}")
    private boolean registrationNewCardEnabled;
    /**
     * When true, a registration that finds a client sets the subscription flag through
     * UpdateClientPersonalDataUseCase. The same flag is also passed to CreateNewUserScreen.
     */
    @Value("${su.obvaza.telegram.bot.registration.withsubscribe:false}")
    private boolean registrationWithAutoSubscribeEnabled;
    @Override
    public void execute(Long chatId, String... params) {
        RequestContactScreen contactScreen = ViewFactory.resolve(RequestContactScreen.class);
        contactScreen.setText("licence");
        // Everything below runs only when the screen delivers a contact, not during execute.
        contactScreen.contactFetchedCallBack((contact) -> {
            SendMessage keyboardRemove = SendMessage.builder()
                    .chatId(chatId)
                    .text("searching_card")
                    .replyMarkup(new ReplyKeyboardRemove(true))
                    .build();
            // The send is awaited before the lookups below run, so the keyboard removal goes out
            // ahead of the following messages.
            TelegramContext.getBean(TelegramMessageOutPort.class)
                    .sendMessage(keyboardRemove, 1)
                    .waitCompleteExecuted();
            try {
                JoinClientUseCase joinClientUseCase = UseCaseFactory.joinClientUseCase();
                Client client = joinClientUseCase.execute(chatId);
                ClientAutoDetectionUseCase clientAutoDetectionUseCase = UseCaseFactory.clientAutoDetectionUseCase();
                // The phone comes from the shared contact. getCard() on the result may return
                // null, and the branch below handles that case.
                Card card = clientAutoDetectionUseCase.execute(client, new PhoneNumber(contact.getPhoneNumber()))
                        .getCard();
                // When no card is found, "searched_card" is sent, and the flow still goes on to
                // subscription and the start command.
                if (card == null) {
                    SendMessage successBindCardMessage = SendMessage.builder()
                            .chatId(chatId)
                            .text("searched_card")
                            .replyMarkup(new ReplyKeyboardRemove(true))
                            .build();
                    TelegramContext.getBean(TelegramMessageOutPort.class)
                            .sendMessage(successBindCardMessage, 1)
                            .waitCompleteExecuted();
                } else {
                    // The bonus is added only when the check use case returns true for this card
                    // number.
                    if (UseCaseFactory.checkAddWelcomeBonusUseCase().execute(card.getNumber())) {
                        UseCaseFactory.addWelcomeBonusUseCase().execute(card.getNumber(), chatId);
                    }
                }
                if (registrationWithAutoSubscribeEnabled) {
                    // Only the id is set on the personal data. The object returned by
                    // updateSubscription(true) is what gets saved.
                    ClientPersonalData personalData = ClientPersonalData.builder().id(chatId).build();
                    TelegramContext.getBean(UpdateClientPersonalDataUseCase.class).execute(personalData.updateSubscription(true));
                }
                // The start command runs on every path that does not throw, whether or not a card
                // was found.
                CommandFactory.resolve(StartCommand.class)
                        .execute(chatId);
            } catch (ClientNotFoundOnServerException | CardNotFoundOnServerException e) {
                if(!registrationNewCardEnabled)
                    throw e;

                // The shared contact and the subscription flag are passed to the new-user screen
                // before it is loaded.
                ViewFactory.resolve(CreateNewUserScreen.class)
                        .contact(contact)
                        .registrationWithSubscribe(registrationWithAutoSubscribeEnabled)
                        .load();
            }
        });
        contactScreen.load();
    }
}

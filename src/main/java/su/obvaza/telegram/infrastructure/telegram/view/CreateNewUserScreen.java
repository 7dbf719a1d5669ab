/*
 * Walks a new user through registration on one chat screen: greeting, first name, middle name,
 * last name, birthday, gender, then card creation. Each step clears the previous step's buttons
 * and listeners, sets a new prompt key, adds its own buttons and input listener and reloads the
 * screen. A step whose toggle is DISABLE hands over straight to the next step. Answers collect in
 * the shared clientData builder, which is built only in goToCreateCard. contact must be set before
 * load, and registrationWithSubscribe is read at the final step.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Contact;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.Gender;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.utils.NameValidator;
import su.obvaza.telegram.port.input.CardInputPort;

@Component
@Scope("prototype")
public class CreateNewUserScreen extends TextScreenImpl {
    /**
     * Source of the user id and phone number; load refuses to run while it is null.
     */
    private Contact contact;
    private boolean registrationWithSubscribe;

    /**
     * Shared by all steps; each answer sets one field, and skipped or disabled fields stay unset.
     */
    private final ClientPersonalData.ClientPersonalDataBuilder clientData = ClientPersonalData.builder();

    /**
     * Each toggle decides whether its step asks with a skip button (OPTIONAL), without one
     * (REQUIRED) or not at all (DISABLE); middle name defaults to OPTIONAL, the others to
     * REQUIRED.
     */
    @Value("${su.obvaza.telegram.bot.registration.card.lastname.fill:REQUIRED}")
    private FillFieldToggle lastNameToggle;
    @Value("${su.obvaza.telegram.bot.registration.card.firstname.fill:REQUIRED}")
    private FillFieldToggle firstNameToggle;
    @Value("${su.obvaza.telegram.bot.registration.card.middlenname.fill:OPTIONAL}")
    private FillFieldToggle middleNameToggle;
    @Value("${su.obvaza.telegram.bot.registration.card.gender.fill:REQUIRED}")
    private FillFieldToggle genderToggle;

    public CreateNewUserScreen contact(Contact contact) {
        this.contact = contact;
        return this;
    }

    public CreateNewUserScreen registrationWithSubscribe(Boolean registrationWithSubscribe) {
        // A null argument counts as false, so no subscription fields are set later.
        this.registrationWithSubscribe = BooleanUtils.isTrue(registrationWithSubscribe);
        return this;
    }

    @Override
    public void load() {
        if(contact == null) {
            throw new IllegalStateException("Can not load create card screen, so contact is null.");
        }

        // The builder's id comes from the contact's user id, the same id later given to the
        // Client.
        clientData.id(contact.getUserId());

        setText("hello_promt");
        addButton("registration", this::goToChoiceFirstName);
        // Cancel abandons registration and runs the start command for the session's chat.
        addButton("cancel", () -> {
            CommandFactory
                    .<StartCommand>resolve(StartCommand.class)
                    .execute(Session.scope().getId());
        });
        super.load();
    }

    private void goToChoiceFirstName() {
        if(firstNameToggle == FillFieldToggle.DISABLE) {
            goToChoiceMiddleName();
        } else {
            // Clearing first stops the greeting's buttons and any earlier listener from firing
            // during this step.
            buttons.clear();
            clearListeners();

            setText("input_firstname");
            if (firstNameToggle == FillFieldToggle.OPTIONAL) {
                addButton("skip", this::goToChoiceMiddleName);
            }

            // If validateFirstName throws, the name is not stored and the next step is not
            // reached, while the listener stays registered for another attempt.
            addUserInputDataListener((inputData) -> {
                NameValidator.validateFirstName(inputData);
                clientData.firstName(inputData);
                goToChoiceMiddleName();
            });
            super.load();
        }
    }

    private void goToChoiceMiddleName() {
        if(middleNameToggle == FillFieldToggle.DISABLE) {
            goToChoiceLastName();
        } else {
            buttons.clear();
            clearListeners();

            setText("input_middlename");
            if (middleNameToggle == FillFieldToggle.OPTIONAL) {
                addButton("skip", this::goToChoiceLastName);
            }

            addUserInputDataListener((inputData) -> {
                NameValidator.validateMiddleName(inputData);
                clientData.middleName(inputData);
                goToChoiceLastName();
            });
            super.load();
        }
    }

    private void goToChoiceLastName() {
        if(lastNameToggle == FillFieldToggle.DISABLE) {
            goToChoiceBirthDay();
        } else {
            buttons.clear();
            clearListeners();

            setText("input_lastname");
            if (lastNameToggle == FillFieldToggle.OPTIONAL) {
                addButton("skip", this::goToChoiceBirthDay);
            }

            addUserInputDataListener((inputData) -> {
                NameValidator.validateLastName(inputData);
                clientData.lastName(inputData);
                goToChoiceBirthDay();
            });
            super.load();
        }
    }

    /**
     * Birthday input is handed to a separate screen. Its listener resumes this flow at gender,
     * setting birthDay only when the Optional holds a date.
     */
    private void goToChoiceBirthDay() {
        var inputBirthdaySceen = ViewFactory.<InputBirthdaySceen>resolve(InputBirthdaySceen.class);
        inputBirthdaySceen.addChoiceListener((date) -> {
            date.ifPresent(clientData::birthDay);
            goToChoiceSex();
        });
        inputBirthdaySceen.load();
    }

    private void goToChoiceSex() {
        if(genderToggle == FillFieldToggle.DISABLE) {
            goToCreateCard();
        } else {
            buttons.clear();
            clearListeners();

            setText("choice_gender");
            // Man and woman are always offered, and only OPTIONAL adds a skip, so REQUIRED forces
            // one of the two.
            addButton("man", () -> {
                clientData.gender(Gender.MAN);
                goToCreateCard();
            });
            addButton("woman", () -> {
                clientData.gender(Gender.WOMAN);
                goToCreateCard();
            });
            if (genderToggle == FillFieldToggle.OPTIONAL) {
                addButton("skip", this::goToCreateCard);
            }
            super.load();
        }
    }

    private void goToCreateCard() {
        // Only registrations flagged with subscribe get these two fields; otherwise they stay
        // unset in the builder.
        if(registrationWithSubscribe) {
            clientData.subscriptionAdj(1);
            clientData.communications(2);
        }

        Client client = new Client(contact.getUserId(), new PhoneNumber(contact.getPhoneNumber()), null);
        ClientPersonalData clientPersonalData = clientData.build();

        TelegramContext
                .getBean(CardInputPort.class)
                .createNewCard(client, clientPersonalData);

        // After the card is created, the same personal data is written again through a separate
        // use case.
        UseCaseFactory
                .updateClientPersonalDataUseCase()
                .execute(clientPersonalData);

        // The card is found by client auto-detection on the phone number, and a welcome bonus is
        // added only when a card is found.
        Card card = UseCaseFactory
                .clientAutoDetectionUseCase()
                .execute(client, client.getPhoneNumber())
                .getCard();
        if(card != null) {
            UseCaseFactory
                    .addWelcomeBonusUseCase()
                    .execute(card.getNumber(), Session.scope().getId());
        }

        // Registration ends by running the start command for the chat.
        CommandFactory
                .<StartCommand>resolve(StartCommand.class)
                .execute(Session.scope().getId());
    }
}

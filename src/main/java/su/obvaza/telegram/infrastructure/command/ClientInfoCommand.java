/*
 * Shows a client's profile as a screen with buttons for editing it. execute runs the synchronize
 * use case, fetches personal data and builds the main text with generateClientInfo. It then wires
 * one sub-screen per editable field. Each sub-screen's listener stores only that field through the
 * update use case and re-runs this command, so the profile is redrawn with the new value. Birthday
 * and gender buttons appear only while those values are missing or out of range, and the
 * subscription button only when configuration allows it.
 */
package su.obvaza.telegram.infrastructure.command;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.Email;
import su.obvaza.telegram.domain.valueobject.Gender;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.converter.IPhoneNumberFormatter;
import su.obvaza.telegram.infrastructure.database.port.ILanguageService;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.utils.NameValidator;
import su.obvaza.telegram.infrastructure.telegram.view.FillFieldToggle;
import su.obvaza.telegram.infrastructure.telegram.view.ITextScreen;
import su.obvaza.telegram.infrastructure.telegram.view.InputBirthdaySceen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.usecase.FetchPersonalDataUseCase;
import su.obvaza.telegram.usecase.JoinClientUseCase;
import su.obvaza.telegram.usecase.UpdateClientPersonalDataUseCase;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class ClientInfoCommand implements TCommand {

    @Value("${client.age.restrict:0}")
    private Integer clientAgeRestrict;

    /**
     * Defaults to false when the property is absent, which hides the subscribe/unsubscribe button.
     */
    @Value("${client.unsubscribe.allowed:false}")
    private Boolean clientUnsubscribeAllowed;

    @Autowired
    private ILanguageService languageService;

    /**
     * Turns the client's PhoneNumber into the display text used in the profile.
     */
    @Autowired
    private IPhoneNumberFormatter formatter;

    @Override
    public void execute(final Long chatId, final String... params) {

        // All eight screens are created on every run; an edit screen is shown only when its
        // main-screen button loads it.
        ITextScreen main = ViewFactory.resolve(TextScreenImpl.class);
        ITextScreen editLastNameScreen = ViewFactory.resolve(TextScreenImpl.class);
        ITextScreen editFirstNameScreen = ViewFactory.resolve(TextScreenImpl.class);
        ITextScreen editMiddleNameScreen = ViewFactory.resolve(TextScreenImpl.class);
        InputBirthdaySceen editBirthDayScreen = ViewFactory.resolve(InputBirthdaySceen.class);
        ITextScreen editEmailScreen = ViewFactory.resolve(TextScreenImpl.class);
        ITextScreen editGenderScreen = ViewFactory.resolve(TextScreenImpl.class);
        ITextScreen receivingCheck = ViewFactory.resolve(TextScreenImpl.class);


        editLastNameScreen.setText("input_lastname");
        editLastNameScreen.offReplaceMod();

        editFirstNameScreen.setText("input_firstname");
        editFirstNameScreen.offReplaceMod();

        editMiddleNameScreen.setText("input_middlename");
        editMiddleNameScreen.offReplaceMod();

        editBirthDayScreen.offReplaceMod();
        editBirthDayScreen.setBirthdayToggle(FillFieldToggle.REQUIRED);

        editEmailScreen.setText("input_email");
        editEmailScreen.offReplaceMod();

        editGenderScreen.setText("input_gender");
        receivingCheck.setText("method_receiving_cashdocument");
        editGenderScreen.offReplaceMod();

        // Runs before the fetch below, so the fetched data and the profile text include whatever
        // this synchronization changes.
        UseCaseFactory.synchronizeClientDataUseCase().execute(chatId);

        FetchPersonalDataUseCase useCase = UseCaseFactory.fetchPersonalDataUseCase();
        // This snapshot decides which optional buttons appear; edits show up only when the command
        // runs again.
        ClientPersonalData initClientPersonalData = useCase.execute(chatId);

        main.setText(generateClientInfo(chatId, initClientPersonalData));

        // Each listener builds an object holding only the chat id and the edited field, saves it,
        // then re-runs ClientInfoCommand so the main screen is rebuilt from freshly fetched data.
        // The name is validated before that object is built.
        editLastNameScreen.addUserInputDataListener(name -> {
            NameValidator.validateLastName(name);
            ClientPersonalData clientPersonalData = ClientPersonalData.builder()
                    .id(chatId)
                    .lastName(name)
                    .build();

            UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
            updateUseCase.execute(clientPersonalData);
            CommandFactory.resolve(ClientInfoCommand.class).execute(chatId);
        });
        editFirstNameScreen.addUserInputDataListener(name -> {
            NameValidator.validateFirstName(name);
            ClientPersonalData clientPersonalData = ClientPersonalData.builder()
                    .id(chatId)
                    .firstName(name)
                    .build();

            UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
            updateUseCase.execute(clientPersonalData);
            CommandFactory.resolve(ClientInfoCommand.class).execute(chatId);
        });

        editMiddleNameScreen.addUserInputDataListener(name -> {
            NameValidator.validateMiddleName(name);
            ClientPersonalData clientPersonalData = ClientPersonalData.builder()
                    .id(chatId)
                    .middleName(name)
                    .build();

            UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
            updateUseCase.execute(clientPersonalData);
            CommandFactory.resolve(ClientInfoCommand.class).execute(chatId);
        });

        // An update happens only when the screen delivers a date; an empty Optional changes
        // nothing and the profile is not redrawn.
        editBirthDayScreen.addChoiceListener(birthDayOptional -> {

            birthDayOptional.ifPresent(birthDay -> {
                ClientPersonalData clientPersonalData = ClientPersonalData.builder()
                        .id(chatId)
                        .birthDay(birthDay)
                        .build();

                UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
                updateUseCase.execute(clientPersonalData);
                CommandFactory.resolve(ClientInfoCommand.class).execute(chatId);
            });
        });

        // new Email throws IncorrectEmailAddress when EmailValidator rejects the input, which
        // stops this listener before any update or redraw.
        editEmailScreen.addUserInputDataListener(email -> {
            ClientPersonalData clientPersonalData = ClientPersonalData.builder()
                    .id(chatId)
                    .email(new Email(email))
                    .build();
            UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
            updateUseCase.execute(clientPersonalData);
            CommandFactory.resolve(ClientInfoCommand.class).execute(chatId);
        });

        // Only MAN and WOMAN are offered; UNKNOWN cannot be chosen here.
        editGenderScreen.addButton("man", () -> setGender(Gender.MAN, chatId));
        editGenderScreen.addButton("woman", () -> setGender(Gender.WOMAN, chatId));

        // Each button gets the sub-screen's load method, so an edit screen opens only when its
        // button is pressed.
        main.addButton("set_lastname", editLastNameScreen::load);
        main.addButton("set_firstname", editFirstNameScreen::load);
        main.addButton("set_middlename", editMiddleNameScreen::load);

        // The birthday button appears only for a missing date, a date after today, or one before 1
        // January 1900. For example, 1899-12-31 shows it and 1990-05-01 hides it, so a plausible
        // birthday cannot be changed from this screen.
        if (initClientPersonalData.getBirthDay() == null
                || initClientPersonalData.getBirthDay().isAfter(LocalDate.now())
                || initClientPersonalData.getBirthDay().isBefore(LocalDate.of(1900, 1, 1)))
            main.addButton("set_birthday", editBirthDayScreen::load);

        main.addButton("set_email", editEmailScreen::load);

        // Gender can be set only while it is null or UNKNOWN; once MAN or WOMAN is stored, the
        // button disappears.
        if (initClientPersonalData.getGender() == null || initClientPersonalData.getGender() == Gender.UNKNOWN)
            main.addButton("set_gender", editGenderScreen::load);

        if (clientUnsubscribeAllowed) { // если разрешено отписываться от рассылок
            // A subscription counts as active only when subscriptionAdj is exactly 1; null or any
            // other value shows the subscribe label. Both labels run the same command.
            var clientHasSubscription = initClientPersonalData.getSubscriptionAdj() != null && initClientPersonalData.getSubscriptionAdj().intValue() == 1;
            main.addButton(
                    clientHasSubscription ? "unsubscribe_promotion_button" : "subscribe_promotion_button",
                    () -> CommandFactory.resolve(UpdateSubscribeToPromotionCommand.class).execute(chatId)
            );
        }

        // Opens the screen for choosing how cash documents are delivered.
        main.addButton("method_receiving_cashdocument",
                () -> CommandFactory.resolve(MethodReceivingCashDocumentCommand.class).execute(chatId));

        main.addButton("return_to_start",
                () -> CommandFactory.resolve(StartCommand.class).execute(chatId));

        // Loaded last, after every button has been attached.
        main.load();
    }

    /**
     * Builds the main text from the client record (used for language and phone) and the personal
     * data: one localized label line per present value, and no line for an absent one.
     */
    private String generateClientInfo(Long chatId, ClientPersonalData clientPersonalData) {

        JoinClientUseCase joinClientUseCase = UseCaseFactory.joinClientUseCase();

        Client client = joinClientUseCase.execute(chatId);
        // Phone and email become Optionals so each can be printed both as a profile line and in
        // the choice list below. Email counts as present only when the Email object and its
        // address are both non-null.
        Optional<String> phoneNumber = client.getPhoneNumber() != null ? Optional.of(formatter.format(client.getPhoneNumber())) : Optional.empty();
        Optional<String> email = clientPersonalData.getEmail() != null && clientPersonalData.getEmail().address() != null ? Optional.of(clientPersonalData.getEmail().address()) : Optional.empty();

        StringBuilder text = new StringBuilder();
        // The first line is the edit prompt, localized for this client.
        text.append(languageService.localizeMessage("client_edit_prompt", client))
                .append("\n");

        // commons-lang join renders null parts as empty strings. With all three parts null the
        // result is two spaces; trim empties it and getFullName is used instead. With only a last
        // name "L", the result is "L  ", which is kept.
        String fullName = StringUtils.join(Arrays.asList(
                clientPersonalData.getLastName(),
                clientPersonalData.getFirstName(),
                clientPersonalData.getMiddleName()
        ), ' ');

        if (StringUtils.isEmpty(fullName.trim())) {
            fullName = clientPersonalData.getFullName();
        }

        // isNotEmpty is false for both null and empty, so a missing fallback name prints no name
        // line.
        if (StringUtils.isNotEmpty(fullName)) {
            text.append(languageService.localizeMessage("your_name", client))
                    .append(": ")
                    .append(fullName)
                    .append("\n");
        }
        phoneNumber.ifPresent(phone -> text.append(languageService.localizeMessage("phone_number", client))
                .append(": ")
                .append(phone)
                .append("\n"));

        // The date is appended through LocalDate.toString, in ISO form such as 1990-05-01.
        if (clientPersonalData.getBirthDay() != null) {
            text.append(languageService.localizeMessage("your_birthday", client))
                    .append(": ")
                    .append(clientPersonalData.getBirthDay())
                    .append("\n");
        }
        email.ifPresent(emailValue -> text.append(languageService.localizeMessage("your_email", client))
                .append(": ")
                .append(emailValue)
                .append("\n"));

        // Boolean.TRUE.equals treats null as no consent. When both consents are on, the client is
        // asked to pick one and both contacts are listed, with an empty line for a missing one;
        // otherwise each consent is reported on its own.
        if (Boolean.TRUE.equals(clientPersonalData.getConsentToSendCashDocumentByEmail()) && Boolean.TRUE.equals(clientPersonalData.getConsentToSendCashDocumentByPhone())){
            text.append(languageService.localizeMessage("need_choose_method_receiving_cashdocument", client))
                    .append("\n")
                    .append("\t\t").append(phoneNumber.orElse("")).append("\n")
                    .append("\t\t").append(email.orElse("")).append("\n");
        }else {
            // The email consent line needs an email on file, while the phone consent line below
            // does not check that a phone number exists.
            email.ifPresent(emailValue -> {
                if (Boolean.TRUE.equals(clientPersonalData.getConsentToSendCashDocumentByEmail())) {
                    text.append(languageService.localizeMessage("consent_to_send_cashdocument_by_email", client))
                            .append("\n");
                }
            });
            if (Boolean.TRUE.equals(clientPersonalData.getConsentToSendCashDocumentByPhone())){
                text.append(languageService.localizeMessage("consent_to_send_cashdocument_by_phone", client))
                        .append("\n");
            }
        }

        return text.toString();
    }

    /**
     * Same pattern as the edit listeners: saves only the gender for this chat, then re-runs
     * ClientInfoCommand to redraw the profile.
     */
    private static void setGender(Gender gender, Long chatId) {
        ClientPersonalData clientPersonalData = ClientPersonalData.builder()
                .id(chatId)
                .gender(gender)
                .build();
        UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
        updateUseCase.execute(clientPersonalData);
        CommandFactory.resolve(ClientInfoCommand.class).execute(chatId);
    }
}

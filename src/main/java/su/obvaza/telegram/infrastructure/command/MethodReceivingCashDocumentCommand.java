/*
 * Lets a client choose how cash documents reach them: by phone, by email when an address is on
 * file, or always printed. execute fetches personal data once and builds buttons whose labels and
 * actions depend on that snapshot. Each press builds a partial ClientPersonalData and passes it to
 * changeConsentTo, which saves it and re-runs this command to redraw the screen. After a phone or
 * email press, at most one of those two consents is on.
 */
package su.obvaza.telegram.infrastructure.command;

import org.glassfish.jersey.internal.util.Producer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.ITextScreen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.usecase.FetchPersonalDataUseCase;
import su.obvaza.telegram.usecase.UpdateClientPersonalDataUseCase;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class MethodReceivingCashDocumentCommand implements TCommand {
    @Override
    public void execute(Long chatId, String... params) {
        ITextScreen main = ViewFactory.resolve(TextScreenImpl.class);

        FetchPersonalDataUseCase useCase = UseCaseFactory.fetchPersonalDataUseCase();
        ClientPersonalData initClientPersonalData = useCase.execute(chatId);
        main.addButton(
                showPhoneMessage(initClientPersonalData),
                () -> {
                    // Phone becomes on and email off, unless phone was the only choice, in which
                    // case both become off. Traced: both off, email only, or both on gives phone
                    // only; phone only gives both off.
                    boolean newConsent = !initClientPersonalData.getConsentToSendCashDocumentByPhone() || initClientPersonalData.getConsentToSendCashDocumentByEmail();
                    changeConsentTo(chatId, () -> changeConsentToSendCashDocumentByPhone(newConsent));
                }

        );
        // The email button is offered only when an address exists.
        if(initClientPersonalData.getEmail() != null && initClientPersonalData.getEmail().address() != null){
            main.addButton(
                    showEmailMessage(initClientPersonalData),
                    () -> {
                        // Mirror of the phone case: email ends up on unless it was already the
                        // sole choice, and phone is always cleared.
                        boolean newConsent = initClientPersonalData.getConsentToSendCashDocumentByPhone() || !initClientPersonalData.getConsentToSendCashDocumentByEmail();
                        changeConsentTo(chatId, () -> changeConsentToSendCashDocumentByEmail(newConsent));
                    }
            );
        }
        // With both consents on, the client must first pick one method, so the always-print toggle
        // stays hidden until then.
        if (initClientPersonalData.getConsentToSendCashDocumentByEmail() && initClientPersonalData.getConsentToSendCashDocumentByPhone()){
            main.setText("choose_method_receiving_cashdocument");
        }else{
            main.setText("method_receiving_cashdocument");
            // The label shows the current always-print value, and pressing saves its negation from
            // the snapshot taken when the screen was built.
            main.addButton(
                    initClientPersonalData.getConsentToAlwaysPrintCashDocument()?"refuse_always_print_cashdocument":"agree_always_print_cashdocument",
                    () -> changeConsentTo(chatId, () -> changeConsentToAlwaysPrintCashDocument(!initClientPersonalData.getConsentToAlwaysPrintCashDocument()))
                    );
        }
        main.addButton(
                "return_to_start",
                () -> CommandFactory.resolve(StartCommand.class).execute(chatId)
        );

        main.load();
    }

    /**
     * The consent label appears only when phone is the sole chosen method; when both are on, or
     * phone is off, the agree label is shown.
     */
    private String showPhoneMessage(ClientPersonalData clientPersonalData) {
        if(clientPersonalData.getConsentToSendCashDocumentByPhone() && clientPersonalData.getConsentToSendCashDocumentByEmail())
            return "agree_to_send_cashdocument_by_phone";
        return clientPersonalData.getConsentToSendCashDocumentByPhone()?"consent_to_send_cashdocument_by_phone":"agree_to_send_cashdocument_by_phone";
    }

    /**
     * Same rule for email: the consent label appears only when email is the sole chosen method.
     */
    private String showEmailMessage(ClientPersonalData clientPersonalData) {
        if(clientPersonalData.getConsentToSendCashDocumentByPhone() && clientPersonalData.getConsentToSendCashDocumentByEmail())
            return "agree_to_send_cashdocument_by_email";
        return clientPersonalData.getConsentToSendCashDocumentByEmail()?"consent_to_send_cashdocument_by_email":"agree_to_send_cashdocument_by_email";

    }

    /**
     * Takes the object built by func, sets the chat id on it, saves it through the update use
     * case, and re-runs this command so the screen shows the stored consents. The builders create
     * objects without an id, which is why the id is set here.
     */
    private static void changeConsentTo(Long chatId, Producer<ClientPersonalData> func) {
        ClientPersonalData clientPersonalData = func.call();
        clientPersonalData.setId(chatId);
        UpdateClientPersonalDataUseCase updateUseCase = UseCaseFactory.updateClientPersonalDataUseCase();
        updateUseCase.execute(clientPersonalData);
        CommandFactory.resolve(MethodReceivingCashDocumentCommand.class).execute(chatId);
    }

    /**
     * Setting the other channel to false keeps phone and email from both being on.
     */
    private static ClientPersonalData changeConsentToSendCashDocumentByEmail(Boolean consent) {
        ClientPersonalData clientPersonalData = new ClientPersonalData();
        clientPersonalData.setConsentToSendCashDocumentByEmail(consent);
        clientPersonalData.setConsentToSendCashDocumentByPhone(false);
        return clientPersonalData;
    }
    private static ClientPersonalData changeConsentToSendCashDocumentByPhone(Boolean consent) {
        ClientPersonalData clientPersonalData = new ClientPersonalData();
        clientPersonalData.setConsentToSendCashDocumentByPhone(consent);
        clientPersonalData.setConsentToSendCashDocumentByEmail(false);
        return clientPersonalData;
    }

    /**
     * Only the always-print flag is set; the two delivery consents stay unset on this object.
     */
    private static ClientPersonalData changeConsentToAlwaysPrintCashDocument(Boolean consent){
        ClientPersonalData clientPersonalData = new ClientPersonalData();
        clientPersonalData.setConsentToAlwaysPrintCashDocument(consent);
        return clientPersonalData;
    }
}

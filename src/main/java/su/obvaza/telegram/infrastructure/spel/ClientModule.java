/*
 * Gives SpEL templates checks on a client's profile. The extended client record comes from an
 * external service, looked up by the client's formatted phone number; the first match is used, and
 * nothing is cached, so each call makes a new request. The completeness check reads the locally
 * stored personal data instead.
 */
package su.obvaza.telegram.infrastructure.spel;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

import retrofit2.Response;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.converter.IPhoneNumberFormatter;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Client;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.port.output.ClientOutputPort;

public class ClientModule extends SpelModule {

    private final Long clientId;
    private final CsService csService;
    private final ClientOutputPort clientOutputPort;
    private final IPhoneNumberFormatter formatter;

    public ClientModule(final Long clientId) {
        this.clientId = clientId;
        this.csService = TelegramContext.getBean(CsService.class);
        this.clientOutputPort = TelegramContext.getBean(ClientOutputPort.class);
        this.formatter = TelegramContext.getBean(IPhoneNumberFormatter.class);
    }

    public boolean emailConfirmed() throws IOException {
        // A missing client or null options gives false. Options 6 passes the mask test (6 & 2 =
        // 2), and options 5 does not (5 & 2 = 0).
        final Client csClient = getExtendedClient();

        // Bit 2 of the options flags marks a confirmed e-mail
        return csClient != null && csClient.getOptions() != null && (csClient.getOptions() & 2) > 0;
    }

    public Client getExtendedClient() throws IOException {
        final PhoneNumber phoneNumber = clientOutputPort.getClientById(clientId).getPhoneNumber();

        // execute() is a blocking Retrofit call. A network failure throws IOException, while an
        // HTTP error status does not throw and leads to the null return.
        final Response<List<Client>> response = csService.getClients(formatter.format(phoneNumber)).execute();

        if (response.isSuccessful()) {
            final List<Client> clients = response.body();
            if (CollectionUtils.isNotEmpty(clients)) {
                // When several clients share the phone number, only the first one in the response
                // is used.
                return clients.getFirst();
            }
        }

        return null;
    }

    public boolean isProfileComplete() {
        final ClientPersonalData personalData = clientOutputPort.getClientPersonalData(clientId);

        // The email only has to be non-null, while the full name must also be non-empty.
        return personalData != null
                && personalData.getBirthDay() != null
                && StringUtils.isNotEmpty(personalData.getFullName())
                && personalData.getEmail() != null;
    }

}

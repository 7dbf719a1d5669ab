/*
 * Looks up a client's personal data on the cash server by formatted phone number and insists on
 * exactly one match. An error status becomes ServerErrorException with the error body's text, no
 * match becomes ClientNotFoundOnServerException, several matches UnableToIdentifyClientException,
 * and an I/O failure ServerNotAvailableException.
 */
package su.obvaza.telegram.infrastructure.external;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import retrofit2.Response;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.converter.IPhoneNumberFormatter;
import su.obvaza.telegram.infrastructure.exception.ClientNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.ServerErrorException;
import su.obvaza.telegram.infrastructure.exception.ServerNotAvailableException;
import su.obvaza.telegram.infrastructure.exception.UnableToIdentifyClientException;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Client;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.port.input.ClientInputPort;

@Service
public class ClientInputPortImpl implements ClientInputPort {
    private final CsService csService;
    private final IPhoneNumberFormatter formatter;

    @Autowired
    public ClientInputPortImpl(CsService csService, IPhoneNumberFormatter formatter) {
        this.csService = csService;
        this.formatter = formatter;
    }

    @Override
    public ClientPersonalData findInfoClientByPhoneNumber(PhoneNumber phoneNumber) {
        try {
            // This is the same phone formatting and client endpoint that findCard in
            // CardInputPortImpl uses, but here several clients are refused instead of taking the
            // first.
            Response<List<Client>> response = csService.getClients(formatter.format(phoneNumber)).execute();
            if (!response.isSuccessful()) {
                // Reading the error body can itself throw IOException, which then ends as
                // ServerNotAvailableException.
                throw new ServerErrorException(response.errorBody().string());
            }
            if (CollectionUtils.isEmpty(response.body())) {
                throw new ClientNotFoundOnServerException();
            }
            if (response.body().size() > 1) {
                throw new UnableToIdentifyClientException();
            }
            Client bonusClient = response.body().getFirst();
            return ClientPersonalData.fromClient(bonusClient);
        } catch (IOException e) {
            throw new ServerNotAvailableException(e);
        }
    }
}

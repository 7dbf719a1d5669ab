/*
 * Spring service that reads a client's stored personal data by id from the client output port,
 * without asking the client input port.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.FetchPersonalDataUseCase;

@Service
public class FetchPersonalDataImpl implements FetchPersonalDataUseCase {

    private final ClientOutputPort clientOutputPort;

    @Autowired
    public FetchPersonalDataImpl(ClientOutputPort clientOutputPort) {
        this.clientOutputPort = clientOutputPort;
    }

    @Override
    public ClientPersonalData execute(Long idClient) {
        // Null ids and missing records are handled by the port, and its result is returned
        // unchanged.
        return clientOutputPort.getClientPersonalData(idClient);
    }
}

/*
 * Finds or registers a client by id, returning the stored client if one exists and otherwise
 * creating and saving a bare one.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.JoinClientUseCase;

@Service
public class JoinClientImpl implements JoinClientUseCase {

    private final ClientOutputPort clientPort;

    @Autowired
    public JoinClientImpl(ClientOutputPort clientPort) {
        this.clientPort = clientPort;
    }

    @Override
    public Client execute(Long id) {
        Client client;
        if (clientPort.isExistClientWithId(id)) {
            client = clientPort.getClientById(id);
        } else {
            // A new client has only its id, with phone number and card null, so callers must
            // handle a client without a card.
            client = new Client(id, null, null);
            clientPort.save(client);
        }
        return client;
    }
}

/*
 * Spring service that returns the card stored for a client id by reading it from the client output
 * port.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.FetchCardUseCase;

@Service
public class FetchCardImpl implements FetchCardUseCase {
    private final ClientOutputPort clientOutputPort;

    @Autowired
    public FetchCardImpl(ClientOutputPort clientOutputPort) {
        this.clientOutputPort = clientOutputPort;
    }

    @Override
    public Card execute(Long userId) {
        // Whatever the port returns for an unknown id is passed back unchanged.
        return clientOutputPort.getCardByClientId(userId);
    }
}

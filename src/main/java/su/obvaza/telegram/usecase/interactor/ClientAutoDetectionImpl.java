/*
 * Links a client to a loyalty card found by phone number. It fetches personal data from the client
 * input port by phone, stores that data under the client's id, looks up the card, rejects an
 * inactive card, saves the client with phone and card, and posts a subscription event.
 */
package su.obvaza.telegram.usecase.interactor;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.event.EventBus;
import su.obvaza.telegram.event.NewUserSubscribedEvent;
import su.obvaza.telegram.port.input.CardInputPort;
import su.obvaza.telegram.port.input.ClientInputPort;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.ClientAutoDetectionUseCase;
import su.obvaza.telegram.usecase.interactor.exception.CardNotActiveException;

@Service
public class ClientAutoDetectionImpl implements ClientAutoDetectionUseCase {

    private final ClientInputPort clientInputPort;
    private final ClientOutputPort clientOutputPort;
    private final CardInputPort cardInputPort;
    private final EventBus eventBus;

    @Autowired
    public ClientAutoDetectionImpl(ClientInputPort clientInputPort, ClientOutputPort clientOutputPort,
            CardInputPort cardInputPort, EventBus eventBus) {
        this.clientInputPort = clientInputPort;
        this.clientOutputPort = clientOutputPort;
        this.cardInputPort = cardInputPort;
        this.eventBus = eventBus;
    }

    @Override
    public Client execute(Client client, PhoneNumber phoneNumber) {
        ClientPersonalData clientPersonalData = clientInputPort.findInfoClientByPhoneNumber(phoneNumber);
        // The fetched data carries no local id, so it is keyed to the caller's client id before
        // saving.
        clientPersonalData.setId(client.getId());
        clientOutputPort.saveClientPersonalData(clientPersonalData);

        // The card lookup gets a temporary client with the new phone number and no card yet.
        Card card = cardInputPort.findCard(new Client(client.getId(), phoneNumber, null));

        // Personal data is already saved at this point, so an inactive card leaves that data
        // stored while the client is not saved with the card and no event is posted.
        if (!card.isActive()) {
            throw new CardNotActiveException();
        }

        Client clientWithCard = new Client(client.getId(), phoneNumber, card);
        clientOutputPort.save(clientWithCard);

        eventBus.addEvent(new NewUserSubscribedEvent(client.getId(), LocalDateTime.now()));
        return clientWithCard;
    }
}

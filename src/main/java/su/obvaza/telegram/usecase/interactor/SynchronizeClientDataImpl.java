/*
 * Refreshes a client's stored personal data. It reads the client's phone number, fetches fresh
 * data by that phone from the client input port, merges in any queued update for the client and
 * saves the result.
 */
package su.obvaza.telegram.usecase.interactor;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.database.entity.MessageQueue;
import su.obvaza.telegram.infrastructure.database.repository.MessageQueueRepository;
import su.obvaza.telegram.port.input.ClientInputPort;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.SynchronizeClientDataUseCase;

@Service
@RequiredArgsConstructor
public class SynchronizeClientDataImpl implements SynchronizeClientDataUseCase {

    private final ClientInputPort clientInputPort;
    private final ClientOutputPort clientOutputPort;
    private final MessageQueueRepository messageQueueRepository;

    @Override
    public void execute(Long clientId) {
        // The message queue is keyed by client id, and a missing entry yields null, which skips
        // the merge below.
        MessageQueue messageWithUpdates = messageQueueRepository.findById(clientId).orElse(null);
        PhoneNumber phoneNumber = clientOutputPort.getClientById(clientId).getPhoneNumber();
        ClientPersonalData clientPersonalData = clientInputPort.findInfoClientByPhoneNumber(phoneNumber);
        clientPersonalData.setId(clientId);

        if (messageWithUpdates != null) {
            // Queued personal data is merged into the fetched data via update(), and the merged
            // object replaces it before saving.
            clientPersonalData = clientPersonalData.update(messageWithUpdates.getClientPersonalData());
        }

        clientOutputPort.saveClientPersonalData(clientPersonalData);
    }
}

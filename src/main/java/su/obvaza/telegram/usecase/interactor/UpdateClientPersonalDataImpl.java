/*
 * Saves a partial update of a client's personal data. It merges the update into the stored record
 * when one exists and otherwise saves the update as is, then publishes a success event and returns
 * the saved data.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.share.DomainEventManager;
import su.obvaza.telegram.usecase.UpdateClientPersonalDataUseCase;
import su.obvaza.telegram.usecase.interactor.event.SuccessUpdateClientPersonalDataEvent;
import su.obvaza.telegram.usecase.interactor.exception.UsedEmptyId;

@Service
public class UpdateClientPersonalDataImpl implements UpdateClientPersonalDataUseCase {

    private final ClientOutputPort clientOutputPort;
    private final DomainEventManager eventManager;

    @Autowired
    public UpdateClientPersonalDataImpl(ClientOutputPort clientOutputPort, DomainEventManager eventManager) {
        this.clientOutputPort = clientOutputPort;
        this.eventManager = eventManager;
    }

    @Override
    public ClientPersonalData execute(final ClientPersonalData updateData) {
        // The id is both the lookup key and the storage key, so without it UsedEmptyId is thrown
        // before any read.
        if (updateData.getId() == null) {
            throw new UsedEmptyId();
        }

        final ClientPersonalData currentData = clientOutputPort.getClientPersonalData(updateData.getId());
        final ClientPersonalData actualData;

        // A missing record means the update itself becomes the full stored data, so its null
        // fields stay null.
        if (currentData == null) {
            //user NOT FOUND for edit
            actualData = updateData;
        } else {
            //user FOUND for edit
            actualData = currentData.update(updateData);
        }

        clientOutputPort.saveClientPersonalData(actualData);

        // The event carries the incoming update rather than the merged result, and it is published
        // only after the save returns.
        eventManager.publish(new SuccessUpdateClientPersonalDataEvent(updateData));
        return actualData;
    }

}

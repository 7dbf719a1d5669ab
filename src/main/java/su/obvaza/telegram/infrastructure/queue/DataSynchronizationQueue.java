package su.obvaza.telegram.infrastructure.queue;

import com.antkorwin.xsync.XSync;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.infrastructure.database.entity.MessageQueue;
import su.obvaza.telegram.infrastructure.database.repository.MessageQueueRepository;
import su.obvaza.telegram.infrastructure.exception.ClientNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.UnableToIdentifyClientException;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.share.DomainEventManager;
import su.obvaza.telegram.usecase.interactor.event.SuccessUpdateClientPersonalDataEvent;

@Slf4j
@Component
public class DataSynchronizationQueue {

    /**
     * Per-key mutex: work for different client ids runs in parallel, while work for the same id is
     * serialized.
     */
    private final XSync<Long> xsync = new XSync<>();

    private final MessageQueueRepository queueRepository;

    /**
     * The subscription is registered during construction, so events are queued as soon as the bean
     * exists.
     */
    public DataSynchronizationQueue(DomainEventManager eventManager, MessageQueueRepository queueRepository) {
        this.queueRepository = queueRepository;

        // Подписываемся на изменение крытичиских данных клиента
        eventManager.subscribe(
                SuccessUpdateClientPersonalDataEvent.class,
                event -> putInQueue(event.getClientPersonalData())
        );
    }

    /**
     * Fires every 10000 ms, measured from the start of each run.
     */
    @Scheduled(fixedRate = 10000)
    public void toDoJob() {
        for (MessageQueue message : queueRepository.findAll()) {
            xsync.execute(message.getClientPersonalData().getId(), () -> {
                // Read again under the lock, so data merged in after findAll is what gets sent
                // and deleted.
                MessageQueue current = queueRepository.findById(message.getClientPersonalData().getId()).orElse(message);
                // Both caught exceptions still lead to deletion. Any other exception escapes the
                // lambda, skips the delete and aborts the rest of this run, so that message stays
                // for the next run.
                try {
                    UseCaseFactory
                            .updateCSClientUseCase()
                            .execute(current.getClientPersonalData());
                } catch (ClientNotFoundOnServerException e) {
                    log.error("Клиент по номеру {} не найден на сервере, удаляем сообщение для него", e.getDescription());
                } catch (UnableToIdentifyClientException e) {
                    log.error("Клиентов с номером {} несколько, удаляем сообщение, т.к. дальнейшие исправления могут быть небезопасны", e.getDescription());
                }
                // Deletes the entity that was just sent, so nothing is dropped unsent.
                queueRepository.delete(current);
            });
        }
    }

    private void putInQueue(ClientPersonalData data) {
        xsync.execute(data.getId(), () -> {
            ClientPersonalData newData;
            // If a message is already pending, the new data is merged into it with update.
            // Otherwise the new data is stored as is. The save then replaces the single entry for
            // that id.
            MessageQueue pendingMessage = queueRepository.findById(data.getId()).orElse(null);
            if (pendingMessage != null){
                newData = pendingMessage.getClientPersonalData().update(data);
            } else {
                newData = data;
            }
            queueRepository.save(new MessageQueue(newData.getId(), newData));
        });
    }

    /**
     * Sets or clears one bit. With flags 0b0101, position 1 and true, the result is 0b0111. With
     * position 0 and false, it is 0b0100. A null setBit returns flags unchanged.
     */
    private static int changeBit(int flags, int position, Boolean setBit) {
        if (Objects.isNull(setBit)) return flags;
        if (setBit) {
            return flags | (1 << position);
        } else {
            return flags & ~(1 << position);
        }
    }

}

/*
 * Unsubscribes a client. When configured, it first sends a subscription-off update to the cash
 * server, then deletes the local client and posts an unsubscribe event.
 */
package su.obvaza.telegram.usecase.interactor;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.event.EventBus;
import su.obvaza.telegram.event.UserUnsubscibedEvent;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.RemoveClientUseCase;
import su.obvaza.telegram.usecase.UpdateCsClientUseCase;

@Service
public class RemoveClientImpl implements RemoveClientUseCase {

    private final ClientOutputPort clientPort;
    private final EventBus eventBus;

    /**
     * When true (default false), removal first pushes the subscription-off flag to the remote
     * client record. The value is field-injected, so it is set after construction.
     */
    @Value("${su.obvaza.telegram.bot.registration.withsubscribe:false}")
    private boolean registrationWithAutoSubscribeEnabled;

    @Autowired
    public RemoveClientImpl(ClientOutputPort clientPort, EventBus eventBus) {
        this.clientPort = clientPort;
        this.eventBus = eventBus;
    }

    @Override
    public void execute(Long clientId) {
        if (registrationWithAutoSubscribeEnabled) {
            ClientPersonalData clientPersonalData = clientPort.getClientPersonalData(clientId);
            ClientPersonalData update = clientPersonalData.updateSubscription(false);

            // The update use case is fetched from the application context at call time rather than
            // injected; if it throws, the local client is not removed and no event is posted.
            TelegramContext.getBean(UpdateCsClientUseCase.class).execute(update);
        }
        clientPort.removeClientById(clientId);
        eventBus.addEvent(new UserUnsubscibedEvent(clientId, LocalDateTime.now()));
    }
}

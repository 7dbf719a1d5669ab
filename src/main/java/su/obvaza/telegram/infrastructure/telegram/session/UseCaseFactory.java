/*
 * Hands out use cases from the application context, most of them wrapped so that only one wrapped
 * use case runs at a time for a given chat. The chat id comes from Session.scope(), so
 * Session.capture must have run on the calling thread first; with no scope, scope() returns null
 * and getId() throws NullPointerException. Each wrapping factory method refuses early if the chat
 * is busy, and each wrapper claims the chat when called and frees it in a finally block, all
 * sharing one concurrent set of busy chat ids.
 */
package su.obvaza.telegram.infrastructure.telegram.session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.telegram.view.SomeUseCaseInProgressException;
import su.obvaza.telegram.usecase.AddWelcomeBonusUseCase;
import su.obvaza.telegram.usecase.CheckAddWelcomeBonusUseCase;
import su.obvaza.telegram.usecase.ClientAutoDetectionUseCase;
import su.obvaza.telegram.usecase.FetchCardUseCase;
import su.obvaza.telegram.usecase.FetchHtmlCashDocumentUseCase;
import su.obvaza.telegram.usecase.FetchPersonalDataUseCase;
import su.obvaza.telegram.usecase.FetchPromotionUseCase;
import su.obvaza.telegram.usecase.FetchShopingHistoryUseCase;
import su.obvaza.telegram.usecase.JoinClientUseCase;
import su.obvaza.telegram.usecase.RemoveClientUseCase;
import su.obvaza.telegram.usecase.SynchronizeClientDataUseCase;
import su.obvaza.telegram.usecase.UpdateClientPersonalDataUseCase;
import su.obvaza.telegram.usecase.UpdateCsClientUseCase;

public abstract class UseCaseFactory {

    /**
     * Ids of chats with a wrapped use case currently running; a concurrent key set, so threads for
     * different chats can claim and free ids without extra locking.
     */
    private final static Set<Long> capturedSessions = ConcurrentHashMap.newKeySet();

    /**
     * Takes the current chat when a guarded use case runs; the chat is already taken while another
     * of its guarded use cases is running.
     */
    private static void captureSession() {
        // Set.add is a single atomic check-and-insert, so of two threads racing for the same chat
        // exactly one succeeds and the other gets the exception.
        if (!capturedSessions.add(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }
    }

    public static JoinClientUseCase joinClientUseCase() {
        // Early check when the use case is obtained, so a caller learns the chat is busy before
        // running anything; it reserves nothing, and the chat can still be taken between this
        // check and the call, which captureSession handles.
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        // The context bean is looked up once per factory call and captured by the returned lambda.
        JoinClientUseCase originalUseCase = TelegramContext.getBean(JoinClientUseCase.class);
        return (Long idClient) -> {
            // Claiming happens before try, so if the chat is already taken the exception leaves
            // without entering finally and the running use case's claim stays in place.
            captureSession();
            try {
                return originalUseCase.execute(idClient);
            } finally {
                // Released in finally so the chat becomes free again whether the use case returns
                // or throws; otherwise one failure would lock the chat out of every guarded use
                // case. The scope is read again here, so the wrapper must run on a thread whose
                // session is still captured for the same chat.
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static ClientAutoDetectionUseCase clientAutoDetectionUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        ClientAutoDetectionUseCase originalUseCase = TelegramContext.getBean(ClientAutoDetectionUseCase.class);
        return (Client client, PhoneNumber phoneNumber) -> {
            captureSession();
            try {
                return originalUseCase.execute(client, phoneNumber);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static FetchHtmlCashDocumentUseCase fetchHtmlCashDocumentUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        FetchHtmlCashDocumentUseCase originalUseCase = TelegramContext.getBean(FetchHtmlCashDocumentUseCase.class);
        return (Purchase purchase) -> {
            captureSession();
            try {
                return originalUseCase.execute(purchase);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static FetchPersonalDataUseCase fetchPersonalDataUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        FetchPersonalDataUseCase originalUseCase = TelegramContext.getBean(FetchPersonalDataUseCase.class);
        return (Long idClient) -> {
            captureSession();
            try {
                return originalUseCase.execute(idClient);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static FetchPromotionUseCase fetchPromotionUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        FetchPromotionUseCase originalUseCase = TelegramContext.getBean(FetchPromotionUseCase.class);
        // A use case with no arguments is still guarded per chat, because the chat id comes from
        // the session rather than from a parameter.
        return () -> {
            captureSession();
            try {
                return originalUseCase.execute();
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static FetchShopingHistoryUseCase fetchShopingHistoryUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        FetchShopingHistoryUseCase originalUseCase = TelegramContext.getBean(FetchShopingHistoryUseCase.class);
        return (String numberCard) -> {
            captureSession();
            try {
                return originalUseCase.execute(numberCard);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static SynchronizeClientDataUseCase synchronizeClientDataUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        SynchronizeClientDataUseCase originalUseCase = TelegramContext.getBean(SynchronizeClientDataUseCase.class);
        return (Long clientId) -> {
            captureSession();
            try {
                // This use case returns nothing, so the wrapper only runs it and then frees the
                // chat.
                originalUseCase.execute(clientId);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static RemoveClientUseCase removeClientUseCase() {
        // Returned straight from the context with no wrapper, so it neither checks nor claims the
        // chat and can run while a guarded use case is in progress.
        return TelegramContext.getBean(RemoveClientUseCase.class);
    }

    public static UpdateClientPersonalDataUseCase updateClientPersonalDataUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        UpdateClientPersonalDataUseCase originalUseCase = TelegramContext.getBean(UpdateClientPersonalDataUseCase.class);
        return (ClientPersonalData clientPersonalData) -> {
            captureSession();
            try {
                return originalUseCase.execute(clientPersonalData);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static FetchCardUseCase fetchCardUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        FetchCardUseCase originalUseCase = TelegramContext.getBean(FetchCardUseCase.class);
        return (Long idClient) -> {
            captureSession();
            try {
                return originalUseCase.execute(idClient);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static AddWelcomeBonusUseCase addWelcomeBonusUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        AddWelcomeBonusUseCase originalUseCase = TelegramContext.getBean(AddWelcomeBonusUseCase.class);
        // The chatId argument is only passed through to the use case; the chat claimed for the
        // guard is the one from the session, not this argument.
        return (String cardNumber, Long chatId) -> {
            captureSession();
            try {
                originalUseCase.execute(cardNumber, chatId);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static CheckAddWelcomeBonusUseCase checkAddWelcomeBonusUseCase() {
        if (capturedSessions.contains(Session.scope().getId())) {
            throw new SomeUseCaseInProgressException();
        }

        CheckAddWelcomeBonusUseCase originalUseCase = TelegramContext.getBean(CheckAddWelcomeBonusUseCase.class);
        return (String cardNumber) -> {
            captureSession();
            try {
                return originalUseCase.execute(cardNumber);
            } finally {
                capturedSessions.remove(Session.scope().getId());
            }
        };
    }

    public static UpdateCsClientUseCase updateCSClientUseCase(){
        // Like removeClientUseCase, returned unwrapped, so its calls are not tied to the per-chat
        // guard.
        return TelegramContext.getBean(UpdateCsClientUseCase.class);
    }
}

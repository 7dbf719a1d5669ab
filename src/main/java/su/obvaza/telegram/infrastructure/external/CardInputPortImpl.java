/*
 * Adapts the cash server, the accounting service and the card issuance service to the domain's
 * card operations. findCard chains three lookups (the client id by formatted phone, that client's
 * first card on the cash server, then that card's status in accounting) and builds a domain Card
 * from the cash-server number and blocked flag plus the mapped status. findBuysByCard turns the
 * cash server's documents into Purchase objects and caches them per card number. createNewCard
 * sends the client's personal data to the issuance service to create a client with a virtual card.
 * I/O failures surface as ServerNotAvailableException in all three.
 */
package su.obvaza.telegram.infrastructure.external;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import retrofit2.HttpException;
import retrofit2.Response;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.CardStatus;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.domain.valueobject.Email;
import su.obvaza.telegram.domain.valueobject.Gender;
import su.obvaza.telegram.infrastructure.converter.IPhoneNumberFormatter;
import su.obvaza.telegram.infrastructure.exception.CardNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.CreateCardException;
import su.obvaza.telegram.infrastructure.exception.ServerNotAvailableException;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.infrastructure.external.cashserver.domain.CashDocument;
import su.obvaza.telegram.infrastructure.external.issuancecard.IssuanceCardService;
import su.obvaza.telegram.infrastructure.external.issuancecard.domain.IssuanceCardResult;
import su.obvaza.telegram.infrastructure.external.issuancecard.domain.IssuanceClient;
import su.obvaza.telegram.port.input.AccountingPort;
import su.obvaza.telegram.port.input.CardInputPort;

@Service
public class CardInputPortImpl implements CardInputPort {
    private final CsService csService;
    private final AccountingPort accService;
    private final IssuanceCardService issuanceCardService;
    private final IPhoneNumberFormatter formatter;

    @Autowired
    public CardInputPortImpl(CsService csService, AccountingPort accService, IssuanceCardService issuanceCardService, IPhoneNumberFormatter formatter) {
        this.csService = csService;
        this.accService = accService;
        this.issuanceCardService = issuanceCardService;
        this.formatter = formatter;
    }

    @Override
    public Card findCard(Client client) {
        // With several clients or cards for one phone, the first returned is used; an empty list
        // or a missing body ends as CardNotFoundOnServerException without the cause, a network
        // error as ServerNotAvailableException.
        try {
            // по телефону находим id клиента
            String cashserverClientId = csService.getClients(formatter.format(client.getPhoneNumber()))
                    .execute()
                    .body()
                    .getFirst()
                    .getIdclient();
            // по id клиента находим карту
            var bonusCardFromCs = csService.getCardsByClientId(cashserverClientId)
                    .execute()
                    .body()
                    .getFirst();
            // в бонусном сервисе находим карту
            var bonusCardFromAcc = accService.getCardByNumber(bonusCardFromCs.getNumber());
            // Only the four accounting statuses that have a domain counterpart are mapped by name;
            // any other enum value becomes UNKNOWN, and so does a null card.
            CardStatus status;
            if (bonusCardFromAcc != null) {
                status = switch (bonusCardFromAcc.getStatus()) {
                    case EARN_ONLY -> CardStatus.EARN_ONLY;
                    case EARN_PAY  -> CardStatus.EARN_PAY;
                    case NO_OPERATION -> CardStatus.NO_OPERATION;
                    case PAY_ONLY -> CardStatus.PAY_ONLY;
                    default -> CardStatus.UNKNOWN;
                };
            } else {
                status = CardStatus.UNKNOWN;
            }
            // The card counts as blocked only when the cash server reports exactly 1; null or any
            // other number means not blocked.
            return new Card(bonusCardFromCs.getNumber(),
                    status,
                    bonusCardFromCs.getBlocked() != null && bonusCardFromCs.getBlocked() == 1);
        } catch (IOException e) {
            throw new ServerNotAvailableException(e);
        } catch (Exception e) {
            throw new CardNotFoundOnServerException();
        }
    }

    /**
     * Purchase lists are cached in the documents cache keyed by card number, so later calls for
     * the same card return the stored list without asking the cash server again for as long as
     * documentsCacheManager keeps the entry.
     */
    @Override
    @Cacheable(value = "documents", cacheManager = "documentsCacheManager")
    public Collection<Purchase> findBuysByCard(String cardNumber) {
        Collection<Purchase> purchases = new ArrayList<>();
        try {
            Response<List<CashDocument>> response = csService.getCashDocumentsByCardNumber(cardNumber).execute();
            // An error status is not cached as an empty history; a null body of a 2xx answer gives
            // an empty collection.
            if (!response.isSuccessful()) {
                throw new ServerNotAvailableException(new HttpException(response));
            }
            Collection<CashDocument> cashDocuments = response.body();
            for (CashDocument cashDocument :
                    CollectionUtils.emptyIfNull(cashDocuments)) {
                purchases.add(cashDocument.toDomain());
            }
        } catch (IOException e) {
            throw new ServerNotAvailableException(e);
        }
        return purchases;
    }

    @Override
    public void createNewCard(Client client, ClientPersonalData clientData) {
        try {
            // The phone goes through the same formatter that findCard uses for cash-server
            // lookups.
            String phoneNumber = formatter.format(client.getPhoneNumber());
            Integer gender = Gender.getIntValue(clientData.getGender());
            Date birthDay = null;
            if (clientData.getBirthDay() != null) {
                // A birthday is sent as noon of that day in the system zone, so the calendar date
                // holds when the instant is read in any zone within twelve hours of it; with no
                // birthday, null is sent.
                LocalDateTime localDateTime = clientData.getBirthDay().atTime(12, 0);
                birthDay = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
            }
            IssuanceClient issuanceClient = new IssuanceClient(clientData.getFirstName(),
                    clientData.getLastName(),
                    clientData.getMiddleName(),
                    gender,
                    birthDay,
                    Optional.ofNullable(clientData.getEmail()).map(Email::address).orElse(null),
                    phoneNumber,
                    clientData.getSubscriptionAdj(),
                    clientData.getCommunications());
            Response<IssuanceCardResult> response = issuanceCardService.createClientAndVirtualCardNoPinCode(issuanceClient)
                    .execute();
            IssuanceCardResult result = response.body();
            // An error status throws with the HTTP status; a null result of a 2xx answer is treated
            // as success; an explicitly unsuccessful result throws, carrying the server's message
            // and status.
            if (!response.isSuccessful()) {
                throw new CreateCardException("Status: " + response.code());
            }
            if (result != null && !result.isSuccess()) {
                throw new CreateCardException("Message: " + result.getMessage() + " Status: " + result.getStatus());
            }
        } catch (IOException e) {
            throw new ServerNotAvailableException(e);
        }
    }
}

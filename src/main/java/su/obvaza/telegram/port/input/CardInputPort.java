/*
 * Declares card operations: find a client's card, list purchases by card number as a Collection,
 * which promises no order, and create a new card from a client and personal data.
 */
package su.obvaza.telegram.port.input;

import java.util.Collection;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.Purchase;

/**
 * Card-side port; its Card type is su.obvaza.telegram.domain.Card.
 */
public interface CardInputPort {
    Card findCard(Client client);

    Collection<Purchase> findBuysByCard(String cardNumber);

    void createNewCard(Client client, ClientPersonalData personalData);
}

/*
 * Spring service that returns the purchase history for a card number by asking the card input port
 * for the purchases on that card.
 */
package su.obvaza.telegram.usecase.interactor;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.port.input.CardInputPort;
import su.obvaza.telegram.usecase.FetchShopingHistoryUseCase;

@Service
public class FetchShopingHistoryImpl implements FetchShopingHistoryUseCase {

    private final CardInputPort cardInputPort;

    @Autowired
    public FetchShopingHistoryImpl(CardInputPort cardInputPort) {
        this.cardInputPort = cardInputPort;
    }

    @Override
    public Collection<Purchase> execute(String cardNumber) {
        // The collection comes straight from the port, with no filtering or sorting here.
        return cardInputPort.findBuysByCard(cardNumber);
    }
}

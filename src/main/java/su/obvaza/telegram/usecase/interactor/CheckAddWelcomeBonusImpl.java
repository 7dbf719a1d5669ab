/*
 * Spring service that answers whether a card should get welcome bonuses, returning the accounting
 * port's answer for the card number as is.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.port.input.AccountingPort;
import su.obvaza.telegram.usecase.CheckAddWelcomeBonusUseCase;

@Service
public class CheckAddWelcomeBonusImpl implements CheckAddWelcomeBonusUseCase {

    private final AccountingPort accountingPort;

    @Autowired
    public CheckAddWelcomeBonusImpl(final AccountingPort accountingPort) {
        this.accountingPort = accountingPort;
    }

    @Override
    public boolean execute(final String cardNumber) {
        // Nothing is cached, so each call asks the port again.
        return accountingPort.shouldAddWelcomeBonuses(cardNumber);
    }
}

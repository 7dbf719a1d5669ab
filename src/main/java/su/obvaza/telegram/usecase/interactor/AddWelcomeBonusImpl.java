/*
 * Spring service that adds a welcome bonus by handing the card number and chat id unchanged to the
 * accounting port; any eligibility check is left to that port or to the caller.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.port.input.AccountingPort;
import su.obvaza.telegram.usecase.AddWelcomeBonusUseCase;

@Service
public class AddWelcomeBonusImpl implements AddWelcomeBonusUseCase {

    private final AccountingPort accountingPort;

    @Autowired
    public AddWelcomeBonusImpl(AccountingPort accountingPort) {
        this.accountingPort = accountingPort;
    }

    @Override
    public void execute(String cardNumber, Long chatId) {
        accountingPort.addWelcomeBonus(cardNumber, chatId);
    }
}

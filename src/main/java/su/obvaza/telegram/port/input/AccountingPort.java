/*
 * Declares bonus-service calls keyed by card number: read an extended card, set its status from a
 * card, list the latest assets, check whether a welcome bonus should be added, and add one for a
 * chat id with a boolean result.
 */
package su.obvaza.telegram.port.input;

import java.util.List;

import su.obvaza.telegram.infrastructure.external.bonus.domain.AssetExtended;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Card;
import su.obvaza.telegram.infrastructure.external.bonus.domain.CardExtended;

/**
 * Bonus-service port; Card and CardExtended here come from the bonus domain, not
 * su.obvaza.telegram.domain.
 */
public interface AccountingPort {
    CardExtended getCardByNumber(String cardNumber);
    void setCardStatus(String cardNumber, Card card);

    List<AssetExtended> getLastAssets(String cardNumber);

    boolean addWelcomeBonus(String cardNumber, Long chatId);

    boolean shouldAddWelcomeBonuses(String cardNumber);
}

/*
 * Gives SpEL templates a client's bonus card figures. The card is fetched by reading the client's
 * card number and asking the accounting port. The result is cached for 30 seconds under one fixed
 * key, so all three accessors used in one template share one fetch. Balances are divided by 100
 * before they are returned.
 */
package su.obvaza.telegram.infrastructure.spel;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.external.bonus.domain.CardExtended;
import su.obvaza.telegram.infrastructure.external.bonus.domain.ExpiringBonus;
import su.obvaza.telegram.port.input.AccountingPort;
import su.obvaza.telegram.port.output.ClientOutputPort;

@Slf4j
public class BonusModule extends SpelModule {

    private final Long clientId;
    private final ClientOutputPort clientOutputPort;
    private final AccountingPort accountingPort;
    /**
     * The cache belongs to this instance and uses a constant key. The loader ignores the key and
     * always loads this instance's client.
     */
    private final LoadingCache<String, CardExtended> balanceCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<String, CardExtended>() {
                        @Override
                        public CardExtended load(final String key) throws Exception {
                            final Client client = clientOutputPort.getClientById(clientId);
                            final String cardNumber = client.getCard().getNumber();

                            return accountingPort.getCardByNumber(cardNumber);
                        }
                    });

    /**
     * Collaborators are pulled from the application context, because instances are created with
     * new for each evaluation, not injected.
     */
    public BonusModule(final Long clientId) {
        this.clientId = clientId;
        this.accountingPort = TelegramContext.getBean(AccountingPort.class);
        this.clientOutputPort = TelegramContext.getBean(ClientOutputPort.class);
    }

    public BigDecimal balance() throws ExecutionException {
        final CardExtended cardExtended = balanceCache.get("card");
        // longValue drops any fraction before the division; a balance of 12345 gives 123.45.
        // Dividing a whole number by 100 always terminates, so divide cannot throw here.
        return new BigDecimal(cardExtended.getBalance().longValue())
                .divide(new BigDecimal(100));
    }

    public BigDecimal inactiveBalance() throws ExecutionException {
        final CardExtended cardExtended = balanceCache.get("card");
        return new BigDecimal(cardExtended.getBalanceInactive().longValue())
                .divide(new BigDecimal(100));
    }

    public ExpiringBonus expiringBalance() throws ExecutionException {
        final CardExtended cardExtended = balanceCache.get("card");

        // Picks the bonus that expires soonest. A null or empty list gives a zero amount with a
        // null end date.
        return CollectionUtils
                .emptyIfNull(cardExtended.getBalanceExpiring())
                .stream()
                .min(Comparator.comparing(ExpiringBonus::dateEnd))
                .orElse(new ExpiringBonus(BigDecimal.ZERO, null));
    }
}

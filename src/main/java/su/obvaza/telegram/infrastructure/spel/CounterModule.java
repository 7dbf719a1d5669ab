/*
 * Gives SpEL templates a client's counter sums, looked up by counter name or by counter id. Each
 * lookup reads the client's card number, calls the counter service for that card, and caches the
 * result per name or id for 30 seconds in this instance. An unsuccessful HTTP response is logged
 * and counts as a zero sum. Checked failures such as an IOException from the call reach the public
 * methods wrapped in ExecutionException.
 */
package su.obvaza.telegram.infrastructure.spel;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.math.BigDecimal;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ui.ModelMap;

import retrofit2.Response;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.external.counter.CounterService;
import su.obvaza.telegram.port.output.ClientOutputPort;

@Slf4j
public class CounterModule extends SpelModule {

    private final Long clientId;
    private final CounterService counterService;
    private final ClientOutputPort clientOutputPort;
    /**
     * Keyed by counter name. Entries expire 30 seconds after loading, so the same name used twice
     * in one text calls the service once.
     */
    private final LoadingCache<String, BigDecimal> calcSumCountersByNameCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<String, BigDecimal>() {
                        @Override
                        public BigDecimal load(final String counterName) throws Exception {
                            // The client and card are looked up again on every cache miss, not
                            // once per module.
                            final Client client = clientOutputPort.getClientById(clientId);
                            final String cardNumber = client.getCard().getNumber();

                            final Response<BigDecimal> response = counterService
                                    .getGeneralSumCountersByName(counterName, cardNumber)
                                    .execute();

                            final BigDecimal sum;
                            if (response.isSuccessful()) {
                                // A successful response with an empty body gives null, and Guava
                                // rejects a null loader result with an unchecked exception.
                                sum = response.body();
                            } else {
                                log.warn("Error getting counters with name {} for card {}", counterName, cardNumber);
                                sum = BigDecimal.ZERO;
                            }
                            return sum;
                        }
                    });

    /**
     * Keyed by counter id, with the same 30-second expiry, and kept apart from the name cache.
     */
    private final LoadingCache<String, BigDecimal> sumCounterCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<String, BigDecimal>() {
                        @Override
                        public BigDecimal load(final String idCounter) throws Exception {
                            final Client client = clientOutputPort.getClientById(clientId);
                            final String cardNumber = client.getCard().getNumber();

                            final Response<ModelMap> response = counterService
                                    .getSumCounterById(idCounter, cardNumber)
                                    .execute();

                            final BigDecimal sum;
                            if (response.isSuccessful()) {
                                // The sum entry must be a Double. BigDecimal.valueOf goes through
                                // its decimal string, so 12.5 becomes exactly 12.5, not a long
                                // binary expansion.
                                sum = BigDecimal.valueOf((Double) response.body().get("sum"));
                            } else {
                                log.warn("Error getting counters with id {} for card {}", idCounter, cardNumber);
                                sum = BigDecimal.ZERO;
                            }
                            return sum;
                        }
                    });

    public CounterModule(final Long clientId) {
        this.clientId = clientId;
        this.counterService = TelegramContext.getBean(CounterService.class);
        this.clientOutputPort = TelegramContext.getBean(ClientOutputPort.class);
    }

    public BigDecimal calcSumCountersByName(final String counterName) throws ExecutionException {
        return calcSumCountersByNameCache.get(counterName);
    }

    public BigDecimal sumCounter(final String idCounter) throws ExecutionException {
        return sumCounterCache.get(idCounter);
    }

}

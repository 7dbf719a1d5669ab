/*
 * Retrofit client for a counter API. One call reads a single counter under a destination as a
 * loosely typed map. The other sums the counters with a given name for a card number.
 */
package su.obvaza.telegram.infrastructure.external.counter;

import java.math.BigDecimal;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CounterService {

    @GET("/v1/destinations/{destination}/counters/{counterId}")
    Call<ModelMap> getSumCounterById(@Path("counterId") String counterId, @Path("destination") String destination);

    @GET("/v1/counters/sumCountersByName")
    Call<BigDecimal> getGeneralSumCountersByName(@Query("counterName") String counterName,
                                        @Query("cardNumber") String cardNumber);

}

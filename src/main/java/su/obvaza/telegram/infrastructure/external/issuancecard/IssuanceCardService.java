/*
 * Retrofit client with one POST that sends an IssuanceClient as the request body and returns the
 * creation result. Its path has no leading slash, so it resolves relative to the base URL's path.
 */
package su.obvaza.telegram.infrastructure.external.issuancecard;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import su.obvaza.telegram.infrastructure.external.issuancecard.domain.IssuanceCardResult;
import su.obvaza.telegram.infrastructure.external.issuancecard.domain.IssuanceClient;

public interface IssuanceCardService {

    @POST("v1/issuancecard/noverify/create/card")
    Call<IssuanceCardResult> createClientAndVirtualCardNoPinCode(@Body IssuanceClient client);

}

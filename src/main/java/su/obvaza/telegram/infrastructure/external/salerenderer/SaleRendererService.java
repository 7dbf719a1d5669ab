/*
 * Retrofit call fetching a receipt image by id and store. The raw ResponseBody leaves decoding and
 * closing to the caller.
 */
package su.obvaza.telegram.infrastructure.external.salerenderer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SaleRendererService {

    @GET("getReceiptAsImage")
    Call<ResponseBody> getImageCashDocument(@Query("id") String id, @Query("storeId") String storeId);

}

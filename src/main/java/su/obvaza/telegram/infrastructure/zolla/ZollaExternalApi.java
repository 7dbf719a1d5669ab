/*
 * Declares the remote order and stock-balance HTTP calls as a Retrofit interface, whose
 * implementation is built by ZollaExternalApiConfig. Each method returns an unexecuted Call that
 * the caller runs, for example with execute. Paths are relative to the configured base URL. The
 * order count and order list calls send a JSON body, and the other calls pass their arguments as
 * query parameters.
 */
package su.obvaza.telegram.infrastructure.zolla;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import su.obvaza.telegram.infrastructure.zolla.order.dto.Order;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderCountRequest;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderCountResponse;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderItemResponse;
import su.obvaza.telegram.infrastructure.zolla.order.rest.OrderRequest;
import su.obvaza.telegram.infrastructure.zolla.remains.dto.City;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainResponse;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainSizeResponse;

public interface ZollaExternalApi {

    @POST("GetOrderCount")
    Call<OrderCountResponse> getOrdersCount(
            @Body OrderCountRequest orderCountRequest
    );

    @POST("GetOrderList")
    Call<List<Order>> getOrdersList(
            @Body OrderRequest request
    );

    @GET("GetOrderById")
    Call<OrderItemResponse> getOrderById(
            @Query("orderId") Long orderId
    );

    @GET("GetSizesByArticle")
    Call<RemainSizeResponse> getSizesByArticle(
            @Query("article") String articleId
    );

    @GET("GetCities")
    Call<Set<City>> getCities();

    /**
     * All three filters go out as query parameters named article, size and cityFiasId, and
     * Retrofit leaves out any query parameter whose value is null.
     */
    @GET("GetBalances")
    Call<Set<RemainResponse>> getRemains(
            @Query("article") String articleId,
            @Query("size") String sizeId,
            @Query("cityFiasId") UUID fiasId
    );

}

/*
 * Declares the cash server HTTP API as a Retrofit interface. Each method maps to one endpoint
 * relative to the Retrofit base URL and returns a Call that sends nothing until it is executed or
 * enqueued. Cards, clients and sale documents are read, clients are created and patched, and
 * loosely typed replies come back as ModelMap.
 */
package su.obvaza.telegram.infrastructure.external.cashserver;

import java.util.List;

import okhttp3.RequestBody;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.telegram.infrastructure.external.bonus.domain.Client;
import su.obvaza.telegram.infrastructure.external.cashserver.domain.Card;
import su.obvaza.telegram.infrastructure.external.cashserver.domain.CashDocument;
import su.obvaza.telegram.infrastructure.rest.dto.MapObjectDto;

public interface CsService {

    @GET("dictionaries/cards")
    Call<List<Card>> getCards(@Query("number") String number);

    /**
     * Same endpoint as getCards, but filtered by client id instead of card number.
     */
    @GET("dictionaries/cards")
    Call<List<Card>> getCardsByClientId(@Query("idclient") String idClient);

    @GET("dictionaries/clients")
    Call<List<Client>> getClients(@Query("phonenumber") String phoneNumber);

    @GET("dictionaries/clients/id/{id}")
    Call<Client> getClient(@Path(value = "id") String clientId);

    @POST("dictionaries/clients")
    Call<ModelMap> setClient(@Body Client client);

    /**
     * The fields list is sent as a repeated fields query parameter, one per entry.
     */
    @PATCH("dictionaries/clients/update")
    Call<ModelMap> updateClient(@Body Client client, @Query("phonenumber") String phonenumber, @Query("fields") List<String> fields);

    @GET("sales/documents-by-card/{cardNumber}/short-info")
    Call<List<CashDocument>> getCashDocumentsByCardNumber(@Path(value = "cardNumber") String cardNumber);

    @GET("system/info")
    Call<ModelMap> getCsSystemInfo();

    @POST("v2/clients/findFieldMap")
    Call<List<MapObjectDto>> getFieldMapByFilter(@Body RequestBody requestBody, @Query("field") String field);

}

package su.obvaza.telegram.infrastructure.external.bonus;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.telegram.infrastructure.external.bonus.domain.Asset;
import su.obvaza.telegram.infrastructure.external.bonus.domain.AssetExtended;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Card;
import su.obvaza.telegram.infrastructure.external.bonus.domain.CardExtended;

/**
 * Сервис работы с учетной системой бонусов.
 */
public interface AccountingService {

    /**
     * Получение информации о карте, включая текущий баланс привязанного счета.
     * @return Информация о карте.
     */
    @GET("cards/{cardNumber}")
    Call<CardExtended> getCard(
            @Path("cardNumber") String cardNumber,
            @Query("withExpiringBalance") Boolean withExpiringBalance,
            @Query("daysFromNowToCountExpiring") Integer daysFromNowToCountExpiring
    );


    /**
     * Изменение статуса карты.
     * @param cardNumber номер карты
     * @param card данные карты с новым статусом
     */
    @PUT("cards/{cardNumber}")
    Call<Void> setCardStatus(
            @Path("cardNumber") String cardNumber,
            @Body Card card
    );
    /**
     * Начисление операции на счет карты.
     * @param reason причина проведения транзакции
     * @param source источник транзакции
     * @param asset описание операции
     */
    @POST("assets")
    Call<Void> addBonusOnCard(
            @Query("transactionReason") String reason,
            @Query("transactionSource") String source,
            @Body Asset asset
    );


    /**
     * Получение последних операций по карте (не более 100, новые первыми)
     * @param cardNumber  номер карты
     * @return список операций
     */
    @GET("cards/{cardNumber}/assets?sortByTimeDescending=true&pageNumber=0&pageSize=100")
    Call<List<AssetExtended>> getLastAssets(@Path("cardNumber") String cardNumber);

}

/*
 * Retrofit client for the admin accounting API that fetches the list of asset groups linked to a
 * card number.
 */
package su.obvaza.telegram.infrastructure.external.bonus;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import su.obvaza.telegram.infrastructure.external.bonus.domain.AssetGroup;

public interface AccountingAdminService {

	/**
	 * The card number is placed into the URL path, and the JSON array in the response becomes a
	 * list of AssetGroup.
	 */
	@GET("card/{cardNumber}/assetGroup")
	Call<List<AssetGroup>> getAssetGroupForCard(@Path("cardNumber") String cardNumber);

}

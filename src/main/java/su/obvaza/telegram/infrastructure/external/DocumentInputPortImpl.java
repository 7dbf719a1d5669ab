/*
 * Fetches a receipt's HTML rendering from the sale-renderer service by the purchase's document and
 * shop ids and caches it in documentImages keyed by the Purchase itself, so cache hits depend on
 * Purchase's equals and hashCode. Every occurrence of monospace in the returned markup is
 * rewritten to sans-serif before it is returned.
 */
package su.obvaza.telegram.infrastructure.external;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.infrastructure.exception.ServerNotAvailableException;
import su.obvaza.telegram.infrastructure.external.salerenderer.SaleRendererService;
import su.obvaza.telegram.port.input.DocumentInputPort;

@Service
public class DocumentInputPortImpl implements DocumentInputPort {

    /**
     * Field-injected, unlike the constructor-injected ports in this package, so it stays null if
     * the class is built outside Spring.
     */
    @Autowired
    private SaleRendererService saleRendererService;

    @Override
    @Cacheable(value = "documentImages", cacheManager = "documentsCacheManager")
    public String getCashDocumentAsHtml(Purchase purchase) {
        try {
            Response<ResponseBody> response = saleRendererService.getImageCashDocument(purchase.documentId(), purchase.shopId())
                    .execute();
            // An error status means the receipt can't be had from the renderer.
            if (!response.isSuccessful()) {
                throw new ServerNotAvailableException(new HttpException(response));
            }
            // string() reads the whole body and closes it; an I/O error while reading also ends as
            // ServerNotAvailableException.
            return response.body()
                    .string()
                    .replace("monospace", "sans-serif");
        } catch (IOException e) {
            throw new ServerNotAvailableException(e);
        }
    }
}

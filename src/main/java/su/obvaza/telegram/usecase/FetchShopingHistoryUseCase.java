/*
 * Use case returning purchases for a card number as a Collection.
 */
package su.obvaza.telegram.usecase;

import java.util.Collection;

import su.obvaza.telegram.domain.Purchase;

public interface FetchShopingHistoryUseCase extends UseCase {
    Collection<Purchase> execute(String numberCard);
}

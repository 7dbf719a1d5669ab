/*
 * Use case with no arguments returning a collection of promotions.
 */
package su.obvaza.telegram.usecase;

import java.util.Collection;

import su.obvaza.telegram.domain.Promotion;

public interface FetchPromotionUseCase extends UseCase {
    Collection<Promotion> execute();
}

/*
 * Declares promotion storage: fetch by an int limit or by a Spring Data Pageable with a separate
 * Long total count, filter by a collection of names, and find, save or delete by name.
 */
package su.obvaza.telegram.port.output;

import java.util.Collection;

import org.springframework.data.domain.Pageable;

import su.obvaza.telegram.domain.Promotion;

public interface PromotionPort {
    Collection<Promotion> getPromotions(int limit);

    Collection<Promotion> getActualPromotions(Collection<String> names, boolean onlyVisible);

    Collection<Promotion> getPromotions(Pageable pageable);

    Long getPromotionsCount();

    void savePromotion(Promotion promotion);

    Promotion getPromotionByName(String name);

    void deletePromotion(Promotion promotion);
}

/*
 * Spring service that fetches promotions from the promotion port, capped at a configured limit.
 */
package su.obvaza.telegram.usecase.interactor;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.port.output.PromotionPort;
import su.obvaza.telegram.usecase.FetchPromotionUseCase;

@Service
public class FetchPromotionImpl implements FetchPromotionUseCase {
    /**
     * Upper bound passed to the port on every call, taken from the limitFetchPromotions property;
     * it defaults to 10 when the property is not set.
     */
    private final int limitFetchPromotions;
    private final PromotionPort promotionPort;

    @Autowired
    public FetchPromotionImpl(PromotionPort promotionPort,
            @Value("${limitFetchPromotions:10}") int limitFetchPromotions) {
        this.limitFetchPromotions = limitFetchPromotions;
        this.promotionPort = promotionPort;
    }

    @Override
    public Collection<Promotion> execute() {
        return promotionPort.getPromotions(limitFetchPromotions);
    }
}

/*
 * Contract for looking up a product by article, per-shop remains by size and city, and the
 * available city names.
 */
package su.obvaza.telegram.infrastructure.zolla.remains;

import java.util.Collection;
import java.util.Set;

import su.obvaza.telegram.infrastructure.zolla.remains.domain.RemainInfo;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainRequest;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainResponse;

public interface ZollaRemainService {

    /**
     * In ZollaRemainServiceImpl this returns null when nothing is found and throws
     * RemainsNotFoundException when the request fails with an IOException.
     */
    RemainInfo getRemainInfoByArticle(String articul);

    Collection<String> getCitiesNames();

    Set<RemainResponse> getRemains(RemainRequest remainRequest);

}

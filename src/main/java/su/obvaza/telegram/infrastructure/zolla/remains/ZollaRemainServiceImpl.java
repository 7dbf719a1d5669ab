/*
 * Calls the external API to look up a product by article, to find per-shop remains for an article
 * and size in a city, and to list the city names. At startup, init loads the city list once into
 * cityMap, keyed by FIAS id, with display names cleaned by City.getName. getCitiesNames exposes
 * those names, and getRemains maps a chosen name back to its id, so both depend on init having
 * filled the map first. IOExceptions are logged: remains and cities then fall back to empty
 * results, while the article lookup throws RemainsNotFoundException.
 */
package su.obvaza.telegram.infrastructure.zolla.remains;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.exception.RemainsNotFoundException;
import su.obvaza.telegram.infrastructure.zolla.ZollaExternalApi;
import su.obvaza.telegram.infrastructure.zolla.remains.domain.RemainInfo;
import su.obvaza.telegram.infrastructure.zolla.remains.dto.City;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainRequest;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainResponse;

@Service
@Slf4j
public class ZollaRemainServiceImpl implements ZollaRemainService {

    /**
     * Filled only by init; if the city request fails it stays empty, so getCitiesNames returns no
     * names and getRemains sends a null city id.
     */
    private final Map<UUID, String> cityMap = new HashMap<>();

    @Autowired
    private ZollaExternalApi zollaRemainApi;

    /**
     * Runs once after injection, so zollaRemainApi is already set; the whole city list is fetched
     * in a single request.
     */
    @PostConstruct
    @ConditionalOnProperty(prefix = "su.obvaza.telegram.bot.zolla.api.url")
    public void init() {
        cityMap.putAll(getCities());
    }

    @Override
    public RemainInfo getRemainInfoByArticle(String article) {
        try {
            var response = zollaRemainApi.getSizesByArticle(article).execute();
            if (response.isSuccessful() && response.body() != null) {
                var body = response.body();
                // если все три поля отсутствуют то возвращаем null
                if (body.name() == null && body.sizes() == null && body.image() == null) {
                    return null;
                }
                // Splits on commas and treats adjacent separators as one: "44,46,,48" gives [44,
                // 46, 48]; a null sizes string gives a null array, and an empty string gives an
                // empty array.
                String[] sizes = StringUtils.split(body.sizes(), ",");
                return new RemainInfo(
                  body.name(),
                  body.image(),
                  sizes
                );
            } else {
                return null;
            }
        } catch (IOException e) {
            log.error("Error while getting size variants for articul {}: {}", article, e.getMessage());
            // An I/O failure becomes an exception carrying a user-facing message, so callers can
            // tell a failed request apart from the null "not found" result.
            throw new RemainsNotFoundException("Упс... Произошла ошибка при запросе остатков товара. Мы обязательно все исправим!");
        }
    }

    @Override
    public Set<RemainResponse> getRemains(RemainRequest remainRequest) {
        try {
            String cityName = remainRequest.getCityName();
            // Inverts the id-to-name map on every call; if two ids share a display name only one
            // of them survives, and an unknown name gives a null id that is still passed to the
            // API.
            UUID cityFiasId = MapUtils.invertMap(cityMap).get(cityName);
            var response = zollaRemainApi.getRemains(remainRequest.getArticle(), remainRequest.getSize(), cityFiasId).execute();

            // An unsuccessful response gives an empty set, the same result as an IOException, so
            // callers see both cases as no stock.
            return response.isSuccessful() ? response.body() : Set.of();
        } catch (IOException e) {
            log.error("Error while getting remains for articul {}: {}", remainRequest.getArticle(), e.getMessage());
            return Set.of();
        }
    }

    /**
     * Returns an empty immutable map on an unsuccessful or empty response, or on an IOException;
     * Collectors.toMap throws IllegalStateException if two cities share a FiasId, and this method
     * does not catch it.
     */
    private Map<UUID, String> getCities() {
        try {
            var response = zollaRemainApi.getCities().execute();
            if (response.isSuccessful() && CollectionUtils.isNotEmpty(response.body())) {
                return response.body().stream().collect(Collectors.toMap(City::id, City::getName));
            }
        } catch (IOException e) {
            log.error("Error while getting cities: {}", e.getMessage());
        }
        return Map.of();
    }

    @Override
    public Collection<String> getCitiesNames() {
        // Returns the live values view of cityMap, not a copy.
        return cityMap.values();
    }
}

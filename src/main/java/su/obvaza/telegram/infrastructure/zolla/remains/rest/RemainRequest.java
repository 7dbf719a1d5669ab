/*
 * Builder-made query holding the article, the size and the display city name that getRemains
 * needs.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.rest;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class RemainRequest {
    private String article;
    private String size;
    private String cityName;

}

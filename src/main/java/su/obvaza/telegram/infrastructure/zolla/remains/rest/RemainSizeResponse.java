package su.obvaza.telegram.infrastructure.zolla.remains.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * По умолчанию 3 поля, но может быть и одна.
 * Полей может и не быть вообще. Это когда товар не найден.
 */
public record RemainSizeResponse(
  @JsonProperty("Name")
  String name,

  @JsonProperty("Image")
  String image,

  @JsonProperty("Sizes")
  String sizes
) {


    @JsonProperty("Name")
    public String name() {
        return name;
    }

    @JsonProperty("Image")
    public String image() {
        return image;
    }

    /**
     * Sizes arrive as one comma-separated string, which the service splits into an array.
     */
    @JsonProperty("Sizes")
    public String sizes() {
        return sizes;
    }
}

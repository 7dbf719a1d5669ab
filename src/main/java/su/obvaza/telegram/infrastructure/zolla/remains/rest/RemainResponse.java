/*
 * One shop's stock line for an article and size: the shop name, the color and the quantity, read
 * from JSON.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RemainResponse(
  @JsonProperty("ShopName")
  String shopName,

  @JsonProperty("Color")
  String color,

  @JsonProperty("Qty")
  Integer quantity
) {

    @JsonProperty("ShopName")
    public String shopName() {
        return shopName;
    }

    @JsonProperty("Color")
    public String color() {
        return color;
    }

    /**
     * A boxed Integer, so a missing Qty stays null instead of becoming zero.
     */
    @JsonProperty("Qty")
    public Integer quantity() {
        return quantity;
    }
}

/*
 * Paged order query for one phone number; limit and offset go out under the Count and Offset JSON
 * keys.
 */
package su.obvaza.telegram.infrastructure.zolla.order.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OrderRequest(
  @JsonProperty("PhoneNumber")
  String phonenumber,

  @JsonProperty("Count")
  Integer limit,

  @JsonProperty("Offset")
  Integer offset
) {
    @JsonProperty("PhoneNumber")
    public String phonenumber() {
        return phonenumber;
    }

    /**
     * The Java name differs from the wire key here: limit is written as Count.
     */
    @JsonProperty("Count")
    public Integer limit() {
        return limit;
    }

    @JsonProperty("Offset")
    public Integer offset() {
        return offset;
    }
}

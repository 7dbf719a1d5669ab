/*
 * JSON request body that carries only the phone number, under the PhoneNumber key, for counting
 * orders.
 */
package su.obvaza.telegram.infrastructure.zolla.order.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OrderCountRequest(
  @JsonProperty("PhoneNumber")
  String phoneNumber
) {

    @JsonProperty("PhoneNumber")
    public String phoneNumber() {
        return phoneNumber;
    }
}

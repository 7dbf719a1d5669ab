/*
 * JSON city entry from the API with its FIAS id and raw name; getName derives the short display
 * name used in the city list.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public record City(
  @JsonProperty("FiasId")
  UUID id,
  @JsonProperty("Name")
  String name
) {

    public String getName() {
        // Drops the dots, turns "Г " into " г ", then keeps the text after the last " г ":
        // "Московская обл., г. Химки" becomes "Химки" and "Г. Тула" becomes "Тула". Without that
        // marker the result is empty and the raw name is returned; name must not be null.
        String cityName = StringUtils.substringAfterLast(name.replace(".", "").replace("Г ", " г "), " г ").trim();
        return StringUtils.defaultIfEmpty(cityName, name);
    }

    @JsonProperty("FiasId")
    public UUID id() {
        return id;
    }

    @JsonProperty("Name")
    public String name() {
        return name;
    }
}

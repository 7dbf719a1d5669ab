package su.obvaza.telegram.infrastructure.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * An element of the cash server's field map; value holds the requested field of a client.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapObjectDto {
    private String value;
}

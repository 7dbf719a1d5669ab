/*
 * MongoDB document in the "advertising" collection, keyed by its promotion string. Lombok
 * generates its accessors, both constructors and a builder. It implements Advertised, so other
 * code can use it through that interface.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import su.obvaza.telegram.infrastructure.service.advertisement.Advertised;

@Document(collection = "advertising")
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AdvertisingDao implements Advertised {

    /**
     * The promotion string is the document _id. Saving another entry with the same promotion
     * replaces the stored document rather than adding a second one.
     */
    @Id
    private String promotion;
    private Boolean active;
    private AdvertisingType type;
    /**
     * Kept as a raw array and stored as a list of strings.
     */
    private String[] targetPhones;
    private String mailId;

}

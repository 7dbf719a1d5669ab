/*
 * MongoDB document describing a promotion, with an optional reference to an image and a bonus
 * flag.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@AllArgsConstructor
@Document
public class PromotionDao {

    /**
     * The promotion name is the document key, so names are unique.
     */
    @Id
    private String name;
    private String description;
    private ObjectId refToImage;
    /**
     * Migration 003 sets this to false on every document that already exists.
     */
    private Boolean bonusPromotion;
}

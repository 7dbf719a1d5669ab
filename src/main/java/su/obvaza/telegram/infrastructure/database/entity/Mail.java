/*
 * Abstract base for stored mailings that holds the promotion name, target phone numbers and gender
 * filter shared by the delayed and scheduled mail subclasses.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import su.obvaza.telegram.infrastructure.service.mailing.IMailingTask;

@Setter
@AllArgsConstructor
@NoArgsConstructor
@Document
public abstract class Mail implements IMailingTask {

    /**
     * Stays null when built through the protected constructor; Spring Data MongoDB fills a null
     * String id with a generated ObjectId value on insert.
     */
    @Id
    @Getter
    private String mailId;
    @Getter
    private String promotionName;
    @Getter
    private String[] targetPhones;
    @Getter
    private Integer gender;

    /**
     * Used by the subclasses, which pass everything except the id.
     */
    protected Mail(String promotionName, String[] targetPhones, Integer gender) {
        this.promotionName = promotionName;
        this.targetPhones = targetPhones;
        this.gender = gender;
    }
}

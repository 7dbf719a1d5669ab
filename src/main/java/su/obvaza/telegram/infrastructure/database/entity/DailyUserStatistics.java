/*
 * MongoDB document holding one day's subscribe and unsubscribe counts, stored in the
 * "dailyUserStatistics" collection.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Builder(builderMethodName = "builder")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Document(collection = "dailyUserStatistics")
public class DailyUserStatistics {

    /**
     * The date is the document id, so each date value maps to at most one statistics document.
     */
    @Id
    private Long date;
    private Integer subscribed;
    private Integer unsubscribed;
}

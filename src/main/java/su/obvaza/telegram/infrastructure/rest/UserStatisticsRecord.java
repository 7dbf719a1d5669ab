/*
 * Holds subscribe and unsubscribe counts for one date, ordered by date so record lists sort
 * chronologically.
 */
package su.obvaza.telegram.infrastructure.rest;

import java.time.LocalDate;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class UserStatisticsRecord implements Comparable<UserStatisticsRecord> {
    LocalDate date;
    Integer subscribedAmount;
    Integer unsubscribedAmount;

    @Override
    public int compareTo(UserStatisticsRecord o) {
        // Records with equal dates compare as equal, and a null date on either side throws.
        return date.compareTo(o.date);
    }
}

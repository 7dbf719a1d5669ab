/*
 * Supplies user statistics records for a date range from a start date to an end date.
 */
package su.obvaza.telegram.infrastructure.rest;

import java.time.LocalDate;
import java.util.List;

public interface UserStatisticsExtractor {
    List<UserStatisticsRecord> extractStatisticsByRange(LocalDate from, LocalDate to);
}

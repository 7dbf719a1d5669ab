/*
 * Declares per-day subscribe and unsubscribe counter adjustments by Integer differences, and
 * removal of statistics up to a date.
 */
package su.obvaza.telegram.port.output;

import java.time.LocalDate;

public interface UserStatisticPort {
    void adjustStatisticsForTheDay(LocalDate date, Integer subscribeDiff, Integer unsubscribeDiff);

    void removeStatisticsToTheDay(LocalDate date);
}

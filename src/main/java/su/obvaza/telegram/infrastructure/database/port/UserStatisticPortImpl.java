/*
 * Keeps daily subscribe and unsubscribe counters in DailyUserStatisticsRepository, keyed by the
 * date's epoch day. adjustStatisticsForTheDay adds signed deltas to a day's counters, creating the
 * day at zero if needed. extractStatisticsByRange turns stored days back into dated records, and
 * removeStatisticsToTheDay hands a cut-off day to the repository for deletion.
 */
package su.obvaza.telegram.infrastructure.database.port;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.telegram.infrastructure.database.entity.DailyUserStatistics;
import su.obvaza.telegram.infrastructure.database.repository.DailyUserStatisticsRepository;
import su.obvaza.telegram.infrastructure.rest.UserStatisticsExtractor;
import su.obvaza.telegram.infrastructure.rest.UserStatisticsRecord;
import su.obvaza.telegram.port.output.UserStatisticPort;

@Component
@RequiredArgsConstructor
public class UserStatisticPortImpl implements UserStatisticPort, UserStatisticsExtractor {

    private final DailyUserStatisticsRepository dailyUserStatisticsRepository;

    /**
     * Synchronized because the method reads, adds and writes back. Two overlapping calls on this
     * bean could otherwise both read the same counts and lose one update. The lock covers only
     * this instance.
     */
    @Override
    public synchronized void adjustStatisticsForTheDay(final LocalDate date,
                                                       final Integer subscribeDiff,
                                                       final Integer unsubscribeDiff) {
        // Example: with 5 subscribed already stored for the day, a subscribeDiff of 2 and an
        // unsubscribeDiff of 0 store 7 and leave the other count unchanged. A day with no record
        // starts from 0 and 0. A null diff throws NullPointerException when it is unboxed.
        final DailyUserStatistics dailyUserStatistics = dailyUserStatisticsRepository
                .findById(date.toEpochDay())
                .orElse(new DailyUserStatistics(date.toEpochDay(), 0, 0));
        dailyUserStatistics.setSubscribed(dailyUserStatistics.getSubscribed() + subscribeDiff);
        dailyUserStatistics.setUnsubscribed(dailyUserStatistics.getUnsubscribed() + unsubscribeDiff);
        dailyUserStatisticsRepository.save(dailyUserStatistics);
    }

    @Override
    public void removeStatisticsToTheDay(LocalDate date) {
        // Only the epoch day is passed, and which stored days are removed relative to it is
        // decided by the repository query.
        dailyUserStatisticsRepository.removeIfIdLessThen(date.toEpochDay());
    }

    @Override
    public List<UserStatisticsRecord> extractStatisticsByRange(final LocalDate from, final LocalDate to) {
        final List<DailyUserStatistics> dbObjects = dailyUserStatisticsRepository
                .findByIdIntoRange(from.toEpochDay(), to.toEpochDay());
        // getDate holds the epoch day used as the id, so LocalDate.ofEpochDay restores the
        // calendar date. Whether the range ends are inclusive depends on the repository query.
        return dbObjects.stream()
                .map(dbObject -> new UserStatisticsRecord(
                        LocalDate.ofEpochDay(dbObject.getDate()),
                        dbObject.getSubscribed(),
                        dbObject.getUnsubscribed()
                ))
                .collect(Collectors.toList());
    }

}

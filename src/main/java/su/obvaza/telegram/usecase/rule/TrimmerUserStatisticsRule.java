/*
 * Deletes old user statistics on a cron schedule. The constructor registers the instance with the
 * TaskScheduler, which by default fires it daily at midnight. Each run removes statistics up to
 * the day that lies the configured number of days before today.
 */
package su.obvaza.telegram.usecase.rule;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.port.output.UserStatisticPort;

@Slf4j
@Component
public class TrimmerUserStatisticsRule implements Runnable {
    private final UserStatisticPort userStatisticPort;
    private final Integer duration;

    @Autowired
    public TrimmerUserStatisticsRule(UserStatisticPort userStatisticPort, TaskScheduler taskScheduler,
                                     @Value("${su.obvaza.telegram.usecase.rule.statistics.trimmer.executestart:0 0 0 * * ?}") String cron,
                                     @Value("${su.obvaza.telegram.usecase.rule.statistics.trimmer.duration:365}") Integer duration) {
        this.userStatisticPort = userStatisticPort;
        this.duration = duration;
        // The fields are assigned before the scheduler receives this, so a run does not find them
        // unset.
        taskScheduler.schedule(this, new CronTrigger(cron));
    }

    @Override
    public void run() {
        // Uses the JVM's default time zone; with the default duration of 365, this is the date 365
        // days before today.
        var dayX = LocalDate.now().minus(duration, ChronoUnit.DAYS);
        log.debug("Trimming users statistics to {}", dayX);
        userStatisticPort.removeStatisticsToTheDay(dayX);
    }
}

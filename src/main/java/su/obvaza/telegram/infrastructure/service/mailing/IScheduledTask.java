/*
 * A recurring mailing driven by a cron expression between a start time and an optional end time;
 * its fixed SCHEDULED type sends it to the scheduled service.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import java.time.LocalDateTime;

import su.obvaza.telegram.infrastructure.database.entity.MailType;

public interface IScheduledTask extends IMailingTask {

    String getCron();

    LocalDateTime getStartTime();

    LocalDateTime getEndTime();

    @Override
    default MailType getMailType() {
        return MailType.SCHEDULED;
    }

}

/*
 * Mailing entity that repeats on a cron expression between a start time and an optional end time,
 * built on the shared mail fields.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import java.time.LocalDateTime;

import lombok.Getter;

import su.obvaza.telegram.infrastructure.service.mailing.IScheduledTask;

@Getter
public class ScheduledMail extends Mail implements IScheduledTask {

    private final String cron;
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;

    public ScheduledMail(String promotionName, String[] targetPhones, String cron,
                         LocalDateTime startTime, LocalDateTime endTime, Integer gender) {
        super(promotionName, targetPhones, gender);
        this.cron = cron;
        // A null start time becomes the moment of construction, so a mail built without one starts
        // right away; endTime stays null when none is given.
        this.startTime = startTime != null ? startTime : LocalDateTime.now();
        this.endTime = endTime;
    }
}

/*
 * Mailing entity that is sent once at a fixed moment, combining the shared mail fields with a
 * sending date.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import java.time.LocalDateTime;

import lombok.Getter;

import su.obvaza.telegram.infrastructure.service.mailing.IDelayedTask;

@Getter
public class DelayedMail extends Mail implements IDelayedTask {

    /**
     * Set only by the constructor and never changed afterwards.
     */
    private final LocalDateTime sendingDate;

    public DelayedMail(String promotionName, String[] targetPhones, LocalDateTime sendingDate, Integer gender) {
        super(promotionName, targetPhones, gender);
        this.sendingDate = sendingDate;
    }
}

/*
 * A mailing sent once at a local date-time; its fixed DELAYED type sends it to the delayed
 * service.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import java.time.LocalDateTime;

import su.obvaza.telegram.infrastructure.database.entity.MailType;

public interface IDelayedTask extends IMailingTask {

    LocalDateTime getSendingDate();

    @Override
    default MailType getMailType() {
        return MailType.DELAYED;
    }

}

/*
 * Common view of a mailing, used when it is scheduled and when it is read back from the repository
 * to send.
 */
package su.obvaza.telegram.infrastructure.service.mailing;

import su.obvaza.telegram.infrastructure.database.entity.MailType;

public interface IMailingTask {

    String getPromotionName();

    String getMailId();

    String[] getTargetPhones();

    MailType getMailType();

    Integer getGender();

}

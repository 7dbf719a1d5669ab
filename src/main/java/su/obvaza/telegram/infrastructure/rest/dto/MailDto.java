/*
 * Turns a mail entity into a transport object. Every mail has its id, promotion name, target
 * phones and gender copied. The mail type then decides which timing fields are filled. Delayed
 * mails get only a start time, taken from their sending date. Scheduled mails get start, end and
 * cron, and other types leave all three null.
 */
package su.obvaza.telegram.infrastructure.rest.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import su.obvaza.telegram.infrastructure.database.entity.DelayedMail;
import su.obvaza.telegram.infrastructure.database.entity.Mail;
import su.obvaza.telegram.infrastructure.database.entity.ScheduledMail;
import su.obvaza.telegram.infrastructure.rest.dto.enums.GenderDto;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MailDto {
    private String id;
    private String promotion;
    private String cron;
    private String[] targetPhones;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private GenderDto gender;

    public static MailDto fromMail(Mail mail) {
        MailDto dto = new MailDto();
        dto.setId(mail.getMailId());
        dto.setPromotion(mail.getPromotionName());
        dto.setTargetPhones(mail.getTargetPhones());
        if (mail.getGender() != null) {
            // Any non-null gender not equal to MALE's value of 0 becomes FEMALE, and a null gender
            // leaves the field null.
            dto.setGender(GenderDto.MALE.getValue().equals(mail.getGender()) ? GenderDto.MALE : GenderDto.FEMALE);
        }
        // The casts depend on the type tag matching the entity subclass; a mismatch throws
        // ClassCastException.
        switch (mail.getMailType()) {
            case DELAYED:
                dto.setStartTime(((DelayedMail) mail).getSendingDate());
                break;
            case SCHEDULED:
                dto.setStartTime(((ScheduledMail) mail).getStartTime());
                dto.setEndTime(((ScheduledMail) mail).getEndTime());
                dto.setCron(((ScheduledMail) mail).getCron());
                break;
            default:
                break;
        }
        return dto;
    }
}

/*
 * Keeps mailings persisted in the repository and registered with the mailing task factory. At
 * startup every stored mail is registered again. Creating a mail saves it and then registers it,
 * updating deletes and then re-creates it, and deleting cancels the task and then removes the row.
 * A non-empty cron selects a recurring ScheduledMail, otherwise a one-off DelayedMail is built.
 */
package su.obvaza.telegram.infrastructure.service;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.entity.DelayedMail;
import su.obvaza.telegram.infrastructure.database.entity.Mail;
import su.obvaza.telegram.infrastructure.database.entity.ScheduledMail;
import su.obvaza.telegram.infrastructure.database.repository.MailRepository;
import su.obvaza.telegram.infrastructure.database.repository.OffsetBasedPageRequest;
import su.obvaza.telegram.infrastructure.exception.MailNotFoundException;
import su.obvaza.telegram.infrastructure.rest.dto.MailDto;
import su.obvaza.telegram.infrastructure.service.mailing.MailingTaskFactory;

@Service
public class MailService {

    private final MailRepository mailRepository;

    private final MailingTaskFactory mailingTaskFactory;

    public MailService(MailRepository mailRepository, MailingTaskFactory mailingTaskFactory) {
        this.mailRepository = mailRepository;
        this.mailingTaskFactory = mailingTaskFactory;
    }

    /**
     * Runs once after construction, so mails stored before a restart get their tasks back.
     */
    @PostConstruct
    public void restoreMails() {
        mailRepository.findAll().forEach(mail -> mailingTaskFactory.addMail(mail));
    }

    public Mail createMail(MailDto mailDto) {
        // Null when the DTO has no gender.
        Integer gender = mailDto.getGender() != null ? mailDto.getGender().getValue() : null;
        Mail mail;
        // A recurring mail uses the cron plus start and end times; the delayed variant below takes
        // only the start time, and any end time is ignored.
        if (StringUtils.isNotEmpty(mailDto.getCron())) {
            mail = new ScheduledMail(
                    mailDto.getPromotion(),
                    mailDto.getTargetPhones(),
                    mailDto.getCron(),
                    mailDto.getStartTime(),
                    mailDto.getEndTime(),
                    gender);
        } else {
            mail = new DelayedMail(
                    mailDto.getPromotion(),
                    mailDto.getTargetPhones(),
                    mailDto.getStartTime(),
                    gender);
        }
        var savedMail = mailRepository.save(mail);
        mailingTaskFactory.addMail(mail);
        return savedMail;
    }

    public void updateMail(MailDto mailDto) {
        String mailId = mailDto.getId();
        // Checked before deleting, so an unknown id throws and nothing is cancelled.
        if (!mailRepository.existsById(mailId)) {
            throw new MailNotFoundException(mailId);
        }
        // Delete and create are separate steps; if createMail fails, the old mail is already gone.
        deleteMail(mailId);
        createMail(mailDto);
    }

    public List<Mail> getMails(int limit, int offset) {
        // OffsetBasedPageRequest takes the offset first and the limit second, the reverse of this
        // method's parameters.
        return mailRepository.findAll(new OffsetBasedPageRequest(offset, limit)).getContent();
    }

    public Long getMailsCount() {
        return mailRepository.count();
    }

    public void deleteMail(String mailId) {
        // The task is cancelled before the row is removed, so the scheduler stops sending it.
        mailingTaskFactory.cancelMail(mailId);
        mailRepository.deleteById(mailId);
    }
}

/*
 * Exposes create, read, update and delete of scheduled mails through MailService, converting
 * between MailDto and the service's mail objects. Listing is paged by offset and limit, with a
 * separate count endpoint. Create validates the cron and fills in a missing start time, update
 * requires a promotion, and delete goes by mail id.
 */
package su.obvaza.telegram.infrastructure.rest;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import su.obvaza.telegram.infrastructure.rest.dto.MailDto;
import su.obvaza.telegram.infrastructure.service.MailService;

@RestController
@RequestMapping("/bot/scheduleMail")
@Slf4j
public class MailRestController {

    @Autowired
    private MailService mailService;

    @GetMapping
    public Collection<MailDto> getMails(@RequestParam(name = "offset", required = false, defaultValue = "0") Integer offset,
                                        @RequestParam(name = "limit", required = false, defaultValue = "10") Integer limit) {
        // The service takes limit before offset, the reverse of the parameter order here. With the
        // defaults this asks for the first 10 mails.
        return mailService.getMails(limit, offset).stream()
                .map(MailDto::fromMail)
                .collect(Collectors.toList());
    }

    @GetMapping("/count")
    public Long getMailsCount() {
        return mailService.getMailsCount();
    }

    @PostMapping
    public MailDto saveMail(@RequestBody MailDto mailDto) {
        // An empty cron is accepted without a check. A non-empty one that Spring cannot parse is
        // rejected before the service is called.
        if (StringUtils.isNotEmpty(mailDto.getCron()) && !CronExpression.isValidExpression(mailDto.getCron())){
            throw new IllegalArgumentException("Неверное cron выражение");
        }
        // A mail without a start time is scheduled from the moment of the request. The DTO is
        // changed in place before it reaches the service.
        mailDto.setStartTime(mailDto.getStartTime() == null ? LocalDateTime.now() : mailDto.getStartTime());
        return MailDto.fromMail(mailService.createMail(mailDto));
    }

    @PutMapping
    public void updateMail(@RequestBody MailDto mailDto) {
        if (StringUtils.isEmpty(mailDto.getPromotion())){
            throw new IllegalArgumentException("Промо не может быть пустым");
        }
        mailService.updateMail(mailDto);
    }

    @DeleteMapping
    public void removeMail(@RequestParam(name = "mailId", required = true) String mailId) {
        mailService.deleteMail(mailId);
    }
}

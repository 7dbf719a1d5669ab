/*
 * Accepts form parameters that describe an advertising entry for a promotion, checks and converts
 * them, and hands them to AdvertisingPort to create it. A GET looks up an entry by promotion name.
 * Text inputs become typed values here: the cron string is validated, the time strings are parsed
 * and the type name is mapped to the enum. The port therefore receives only checked values or
 * null.
 */
package su.obvaza.telegram.infrastructure.rest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;
import su.obvaza.telegram.port.output.AdvertisingPort;

@Controller
@RequestMapping("/bot/advertising")
@Slf4j
public class AdvertisingRestController {

    @Autowired
    private AdvertisingPort advertisingPort;

    @PostMapping
    @ResponseBody
    public void saveAdvertising(@RequestParam(name = "promotionName", required = true) String promotionName,
                                @RequestParam(name = "type", required = true) String type,
                                @RequestParam(name = "active", required = true) boolean active,
                                @RequestParam(name = "deletePromoAfterComplete",required = false) boolean deletePromoAfterComplete,
                                @RequestParam(name = "cron", required = false) String cron,
                                @RequestParam(name = "startTime", required = false) String start,
                                @RequestParam(name = "endTime", required = false) String end,
                                @RequestParam(name = "mailId", required = false) String mailId,
                                @RequestParam(name = "phoneNumbers", required = false) String[] phoneNumbers){

        // An empty or missing cron skips the check and is passed on unchanged. A non-empty string
        // must be a valid Spring cron expression, or the request fails with
        // IllegalArgumentException before anything is created.
        if (StringUtils.isNotEmpty(cron) && !CronExpression.isValidExpression(cron)){
            throw new IllegalArgumentException("Неверное cron выражение");
        }

        // Times must be ISO local date-times, with date and time joined by 'T' and no offset. A
        // missing or empty value becomes null, and text in any other shape makes parse throw.
        LocalDateTime startTime = StringUtils.isEmpty(start) ? null : LocalDateTime.parse(start, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        LocalDateTime endTime = StringUtils.isEmpty(end) ? null : LocalDateTime.parse(end, DateTimeFormatter.ISO_LOCAL_DATE_TIME);

        // Enum valueOf matches the exact, case-sensitive constant name; an unknown name throws
        // IllegalArgumentException.
        AdvertisingType advertisingType = AdvertisingType.valueOf(type);

        advertisingPort.createAdvertising(promotionName, active, advertisingType, deletePromoAfterComplete, cron,
                startTime, endTime, mailId, phoneNumbers);
    }

    @GetMapping
    @ResponseBody
    public Optional<AdvertisingDao> getAdvertisingByPromoName(@RequestParam(name = "name", required = true) String name){
        return advertisingPort.getAdvertisingByPromoName(name);
    }
}

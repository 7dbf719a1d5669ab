/*
 * Serves statistics on users who subscribed to or left the bot over a date range. Extraction is
 * delegated to a UserStatisticsExtractor, and the records come back sorted by their natural order.
 * Dates arrive as ISO year-month-day values, and only the start date is required.
 */
package su.obvaza.telegram.infrastructure.rest;

import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/bot/userstatistics")
public class UserStatisticsController {

    @Autowired
    private UserStatisticsExtractor userStatisticsExtractor;

    @ApiOperation("Получить статистику по подписавшимся/покинувшим бота пользователям")
    @GetMapping("/by-range")
    @ResponseBody
    public List<UserStatisticsRecord> getStatistcisByRange(
            @ApiParam(value = "Дата с которой нужна статистика", required = true)
            @RequestParam("from")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate from,
            @ApiParam(value = "Дата по которую нужна статистика. Если не будет указана, то берется вчерашняя дата", required = false)
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate to
    ) {
        // Without an end date, the range runs up to yesterday by the server's default clock and
        // zone, so the current partial day is left out.
        if (to == null) {
            to = LocalDate.now().minus(1, ChronoUnit.DAYS);
        }
        // sorted() with no comparator relies on UserStatisticsRecord's own ordering to arrange the
        // results.
        return userStatisticsExtractor.extractStatisticsByRange(from,to)
                .stream()
                .sorted()
                .collect(Collectors.toList());
    }
}

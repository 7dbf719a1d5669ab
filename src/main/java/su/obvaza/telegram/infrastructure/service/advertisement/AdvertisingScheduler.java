package su.obvaza.telegram.infrastructure.service.advertisement;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.repository.AdvertisingRepository;
import su.obvaza.telegram.infrastructure.database.repository.PromotionRepository;

// Класс работы с расписанием начала/завершения размещения рекламы
@Service
public class AdvertisingScheduler {
    private static final List<String> DAY_NAMES = List.of("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    @Autowired
    private AdvertisingRepository advertisingRepository;
    @Autowired
    private PromotionRepository promotionRepository;
    /**
     * Runs the cron-driven SELECT_DAYS tasks; up to ten can run at once.
     */
    private ThreadPoolTaskScheduler scheduler;
    /**
     * A single thread, so PERIOD_ACTIVE start and end tasks run one at a time in delay order.
     */
    private ScheduledExecutorService periodScheduler;

    // Создание шедулеров для работы с данными о рекламе
    @PostConstruct
    void postConstruct() {
        periodScheduler = Executors.newSingleThreadScheduledExecutor();
        
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(10);
        scheduler.initialize();
    }

    // Pending tasks are scheduled again from the stored advertising at the next start.
    @PreDestroy
    void preDestroy() {
        periodScheduler.shutdownNow();
        scheduler.shutdown();
    }

    // Создание cron команды, показывающей расписание выключения рекламы
    private String createCancelCron(String cron) {
        // Builds a trigger that deactivates the ad at midnight on every weekday missing from the
        // source cron, or null when no weekday is missing. Example: "0 0 9 * * 1-5" becomes
        // "0 0 0 * * 6,7".
        String[] elements = cron.split(" ");

        // Index 3 is day of month, so the cancel fires at 00:00:00 on any date.
        elements[0] = "0"; elements[1] = "0"; elements[2] = "0"; elements[3] = "*";
        // Day names are read as the numbers they stand for, MON as 1 to SUN as 7: "MON-FRI" becomes
        // "1-5".
        elements[elements.length - 1] = elements[elements.length - 1].toUpperCase();
        for (int day = 0; day < DAY_NAMES.size(); day++) {
            elements[elements.length - 1] = elements[elements.length - 1].replace(DAY_NAMES.get(day), String.valueOf(day + 1));
        }

        if (elements[elements.length - 1].contains("-")) {
            StringJoiner joiner = new StringJoiner(",");
            String[] range = elements[elements.length - 1].split("-");
            // Expands the range inclusively, so "2-4" becomes "2,3,4".
            for (int i = Integer.parseInt(range[0]); i < Integer.parseInt(range[1]) + 1; i++) {
                joiner.add(String.valueOf(i));
            }

            elements[elements.length - 1] = joiner.toString();
        }
        // 0 is Sunday, as 7 is.
        elements[elements.length - 1] = elements[elements.length - 1].replace("0", "7");

        ArrayList<String> days = new ArrayList<>();
        Arrays.asList("1", "2", "3", "4", "5", "6", "7").forEach(day -> {
            if (!elements[elements.length - 1].contains(day)) {
                days.add(day);
            }
        });
        // Every day is named, e.g. "0-6", so there is no day to switch off on.
        if (days.isEmpty()) {
            return null;
        }

        elements[elements.length - 1] = String.join(",", days);

        return String.join(" ", elements);
    }

    // Добавление рекламы в расписание
    public void addToSchedule(AdvertisingDao advertising) {
        switch (advertising.getType()) {
            case PERIOD_ACTIVE:
                // The cast relies on getType matching the subclass; a mismatch throws
                // ClassCastException.
                PeriodAdvertising periodAdvertising = (PeriodAdvertising) advertising;

                // Таск на активацию рекламы
                Runnable startTaskPeriod = () -> advertisingRepository.updateActive(periodAdvertising.getPromotion(), true);
                // Таск на деактивацию/удаление рекламы
                Runnable endTaskPeriod = () -> {
                    // A null flag counts as false, so the ad is only deactivated.
                    if (Boolean.TRUE.equals(periodAdvertising.getDeletePromoAfterComplete())) {
                        advertisingRepository.deleteByPromotion(periodAdvertising.getPromotion());
                        promotionRepository.deleteById(periodAdvertising.getPromotion());
                    } else {
                        advertisingRepository.updateActive(periodAdvertising.getPromotion(), false);
                    }
                };

                // Помещение в шедулеры тасков с задержкой на их выполнение
                long nowTime = LocalDateTime.now().atZone(ZoneId.systemDefault()).toEpochSecond();
                // Both times are read in the system zone and the delays are whole seconds.
                // Example: start 10:00:30, now 10:00:00 gives 30. A past time gives a negative
                // delay, and the task runs at once.
                long start = periodAdvertising.getStartTime().atZone(ZoneId.systemDefault()).toEpochSecond() - nowTime;
                long end = periodAdvertising.getEndTime().atZone(ZoneId.systemDefault()).toEpochSecond() - nowTime;
                periodScheduler.schedule(startTaskPeriod, start, TimeUnit.SECONDS);
                periodScheduler.schedule(endTaskPeriod, end, TimeUnit.SECONDS);

                break;
            case SELECT_DAYS:
                SelectDaysAdvertising selectDaysAdvertising = (SelectDaysAdvertising) advertising;
                String cron = selectDaysAdvertising.getCron();

                // Проверка корректности string-формата cron-задачи
                if (CronExpression.isValidExpression(cron)) {
                    String[] elements = cron.split(" ");

                    // Проверяем на случай указания отдельной недели, но числа месяца - все
                    Set<String> daysWeek = Arrays.stream(elements[5].split(",")).collect(Collectors.toSet());
                    // When the weekday field means every day, there is no day to switch off on. No
                    // deactivation is scheduled, and the ad stays active once activated.
                    if (!(daysWeek.contains("*") || daysWeek.contains("?") || daysWeek.equals(new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"))) || "1-7".equals(elements[5]))) {

                        String cancelCron = createCancelCron(cron);
                        // Таск на деактивацию рекламы, unless every day is named
                        if (cancelCron != null) {
                            scheduler.schedule(() -> advertisingRepository.updateActive(selectDaysAdvertising.getPromotion(), false), new CronTrigger(cancelCron));
                        }
                    }

                    // Таск на активацию рекламы
                    scheduler.schedule(() -> advertisingRepository.updateActive(selectDaysAdvertising.getPromotion(), true), new CronTrigger(cron));
                } else {
                    // An invalid cron schedules nothing.
                    throw new RuntimeException("Expression is not valid: " + cron);
                }

                break;
            default:
                // Only PERIOD_ACTIVE and SELECT_DAYS can be scheduled.
                throw new IllegalStateException("Unexpected value: " + advertising.getType());
        }
    }
}

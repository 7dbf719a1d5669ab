/*
 * Creates advertising settings for promotions, keeps them in AdvertisingRepository and hands the
 * scheduled kinds to AdvertisingScheduler. At bean start-up, postConstruct registers every planned
 * entry returned by the repository with the scheduler. createAdvertising builds the subclass that
 * matches the type, schedules it if it is period-based or day-based, and then saves it.
 * getNamesActualAdvertising links the two ports: it turns a chat's phone number into a digits-only
 * string and asks the repository which promotions apply to it.
 */
package su.obvaza.telegram.infrastructure.database.port;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;
import su.obvaza.telegram.infrastructure.database.repository.AdvertisingRepository;
import su.obvaza.telegram.infrastructure.service.advertisement.AdvertisingScheduler;
import su.obvaza.telegram.infrastructure.service.advertisement.AlwaysAdvertising;
import su.obvaza.telegram.infrastructure.service.advertisement.NoAdvertising;
import su.obvaza.telegram.infrastructure.service.advertisement.PeriodAdvertising;
import su.obvaza.telegram.infrastructure.service.advertisement.SelectDaysAdvertising;
import su.obvaza.telegram.port.output.AdvertisingPort;
import su.obvaza.telegram.port.output.ClientOutputPort;

@Service
public class AdvertisingPortImpl implements AdvertisingPort {
    @Autowired
    private AdvertisingScheduler advertisingScheduler;

    @Autowired
    private AdvertisingRepository advertisingRepository;

    @Autowired
    private ClientOutputPort clientOutputPort;

    /**
     * Regex that matches '[', ']', ',' or any whitespace character. It strips the decoration that
     * Arrays.toString adds around and between array elements.
     */
    private final String PHONE_MASK = "\\[|\\]|,|\\s";

    /**
     * Runs once after injection, so all three autowired fields are already set. Entries saved in
     * earlier runs are scheduled again before any new ones are created.
     */
    @PostConstruct
    private void postConstruct() {
        final Collection<AdvertisingDao> advertising = advertisingRepository.getPlannedAdvertising();
        advertising.forEach(advertisingDao -> advertisingScheduler.addToSchedule(advertisingDao));
    }

    @Override
    public void deleteByPromotion(String promotion) {
        advertisingRepository.deleteByPromotion(promotion);
    }

    /**
     * Parameters that the chosen type does not use are ignored: deletePromoAfterComplete,
     * startTime and endTime only reach PeriodAdvertising, and cron only reaches
     * SelectDaysAdvertising. A null type throws NullPointerException at the switch, before
     * anything is saved.
     */
    @Override
    public void createAdvertising(final String promotionName,
                                  final boolean active,
                                  final AdvertisingType type,
                                  final boolean deletePromoAfterComplete,
                                  final String cron,
                                  final LocalDateTime startTime,
                                  final LocalDateTime endTime,
                                  final String mailId,
                                  final String[] phoneNumbers) {
        // This placeholder is what gets saved only if the type matches none of the cases below.
        AdvertisingDao advertising = new AdvertisingDao();
        switch (type) {
            case NO_ADVERTISING:
                advertising = new NoAdvertising(promotionName, active, type, phoneNumbers, mailId);
                break;
            case ALWAYS_ACTIVE:
                advertising = new AlwaysAdvertising(promotionName, active, type, phoneNumbers, mailId);
                break;
            case PERIOD_ACTIVE:
                advertising = new PeriodAdvertising(promotionName, active, type, deletePromoAfterComplete, startTime, endTime, mailId, phoneNumbers);
                // The entry is handed to the scheduler before the repository save below, so it is
                // scheduled even if that save then fails.
                advertisingScheduler.addToSchedule(advertising);
                break;
            case SELECT_DAYS:
                advertising = new SelectDaysAdvertising(promotionName, active, type, cron, phoneNumbers, mailId);
                advertisingScheduler.addToSchedule(advertising);
                break;
        }
        advertisingRepository.save(advertising);
    }

    @Override
    public Optional<AdvertisingDao> getAdvertisingByPromoName(String name) {
        return advertisingRepository.findByPromotion(name);
    }

    @Override
    public Collection<String> getNamesActualAdvertising(final Long chatId) {
        // For example, if getNumbers() holds 7, 9 and 5, Arrays.toString gives "[7, 9, 5]" and the
        // mask reduces it to "795". That is the form in which the repository is queried.
        final String phone = Arrays.toString(clientOutputPort.getClientById(chatId).getPhoneNumber().getNumbers()).replaceAll(PHONE_MASK, "");
        final Collection<AdvertisingDao> actualAdvertisings = advertisingRepository.getActualAdvertising(phone);
        return actualAdvertisings.stream().map(AdvertisingDao::getPromotion).collect(Collectors.toList());
    }
}

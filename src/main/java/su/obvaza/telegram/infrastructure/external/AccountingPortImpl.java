/*
 * Wraps the accounting service's HTTP calls for card lookup, card status changes, recent assets
 * and a one-time welcome bonus, running each Retrofit call synchronously with execute(). The card,
 * status and asset calls turn failures into CalculateCardBalanceException, while the welcome-bonus
 * calls log and return false. The bonus takes two steps: shouldAddWelcomeBonuses asks the admin
 * service whether the card already holds an asset group with the welcomeBonus id, and
 * addWelcomeBonus posts an ADD asset carrying that id and then messages the chat. addWelcomeBonus
 * does no duplicate check of its own, so a second grant is kept out only by calling
 * shouldAddWelcomeBonuses first.
 */
package su.obvaza.telegram.infrastructure.external;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

import retrofit2.Response;

import su.obvaza.telegram.infrastructure.exception.CalculateCardBalanceException;
import su.obvaza.telegram.infrastructure.external.bonus.AccountingAdminService;
import su.obvaza.telegram.infrastructure.external.bonus.AccountingService;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Asset;
import su.obvaza.telegram.infrastructure.external.bonus.domain.AssetExtended;
import su.obvaza.telegram.infrastructure.external.bonus.domain.AssetGroup;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Card;
import su.obvaza.telegram.infrastructure.external.bonus.domain.CardExtended;
import su.obvaza.telegram.infrastructure.external.bonus.domain.TypeOfAsset;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.port.input.AccountingPort;

@Slf4j
@Service
public class AccountingPortImpl implements AccountingPort {
    /**
     * Used both as the accept id of the posted bonus asset and as the group id that
     * shouldAddWelcomeBonuses looks for, so the two uses must keep the same value.
     */
    public static final String WELCOME_BONUS = "welcomeBonus";
    private static final String ERROR_DURING_ADD_BONUSES_OPERATION = "Error during add bonuses operation";
    private final AccountingService accountingService;
    private final TelegramMessageOutPort telegramMessageOutPort;
    private final AccountingAdminService accountingAdminService;
    /**
     * Sent with every card lookup together with daysFromNowToCountExpiring; when the properties
     * are absent they default to true and 7 days.
     */
    @Value("${su.obvaza.telegram.bot.accountingservice.get_expiring_balance:true}")
    private Boolean withExpiringBalance;

    @Value("${su.obvaza.telegram.bot.accountingservice.days_from_now_to_count_bonus_expiring:7}")
    private Integer daysFromNowToCountExpiring;

    /**
     * Disabled unless the property is set; amount, active days and accept weight all go into the
     * asset that getAsset builds.
     */
    @Value("${welcome.bonus.enable:false}")
    private Boolean welcomeBonusEnabled;
    @Value("${welcome.bonus.amount:1000}")
    private Integer welcomeBonusAmount;
    @Value("${welcome.bonus.days.active:7}")
    private Integer welcomeBonusDaysActive;
    @Value("${welcome.bonus.acceptWeight:300}")
    private Integer welcomeBonusAcceptWeight;

    private static final String TRANSACTION_REASON = "Приветственный бонус за выдачу карты";
    private static final String TRANSACTION_SOURCE = "telegram_bot";


    @Autowired
    public AccountingPortImpl(AccountingService accountingService, TelegramMessageOutPort telegramMessageOutPort, AccountingAdminService accountingAdminService) {
        this.accountingService = accountingService;
        this.telegramMessageOutPort = telegramMessageOutPort;
        this.accountingAdminService = accountingAdminService;
    }

    @Override
    public CardExtended getCardByNumber(String cardNumber) {
        try {
            // An error status or an empty body yields a new empty CardExtended rather than null,
            // so callers get an object with unset fields; any exception, not only I/O, is wrapped.
            Response<CardExtended>  response = accountingService.getCard(cardNumber, withExpiringBalance, daysFromNowToCountExpiring).execute();
            return response.isSuccessful() && Objects.nonNull(response.body()) ? response.body() : new CardExtended();
        } catch (Exception e) {
            throw new CalculateCardBalanceException(e);
        }
    }

    @Override
    public void setCardStatus(String cardNumber, Card card) {
        try {
            accountingService.setCardStatus(cardNumber, card).execute();
        } catch (IOException e) {
            throw new CalculateCardBalanceException(e);
        }
    }

    @Override
    public List<AssetExtended> getLastAssets(String cardNumber) {
        try {
            Response<List<AssetExtended>>  response = accountingService.getLastAssets(cardNumber).execute();
            // An error status gives an empty list, and a successful answer's body is returned as
            // it came.
            return response.isSuccessful() ? response.body() : List.of();
        } catch (IOException e) {
            throw new CalculateCardBalanceException(e);
        }
    }

    @Override
    public boolean addWelcomeBonus(String cardNumber, Long chatId) {
        // A zero or negative amount turns the bonus off just like the flag;
        // shouldAddWelcomeBonuses opens with the same guard, so both steps agree.
        if (!BooleanUtils.isTrue(welcomeBonusEnabled) || !(welcomeBonusAmount > 0)) {
            return false;
        }
        try {
            // The acceptance window runs from midnight today to the last second of the day
            // welcomeBonusDaysActive days ahead, both read in the system time zone.
            Asset asset = getAsset(cardNumber, getBonusStartDate(), getBonusEndDate());
            Response<Void> response = accountingService.addBonusOnCard(TRANSACTION_REASON, TRANSACTION_SOURCE, asset).execute();
            if (!response.isSuccessful()) {
                log.error(ERROR_DURING_ADD_BONUSES_OPERATION);
                return false;
            }
            SendMessage sendMessage = SendMessage.builder()
                    .chatId(chatId)
                    .text("welcome_bonuses_amount")
                    .build();
            // The chat is messaged only after the accounting service has accepted the asset.
            telegramMessageOutPort.sendMessage(sendMessage, 1);
            log.info("Successfully added welcome bonus. Asset amount - {}. Card number is {}",welcomeBonusAmount, cardNumber);
            return true;
        } catch (IOException e) {
            // Failure, here or as an error status above, reaches the caller only as false, and the
            // chat gets no message.
            log.error(ERROR_DURING_ADD_BONUSES_OPERATION);
            return false;
        }
    }

    @Override
    public boolean shouldAddWelcomeBonuses(final String cardNumber) {
        if (!BooleanUtils.isTrue(welcomeBonusEnabled) || !(welcomeBonusAmount > 0)) {
            return false;
        }
        try {
            Response<List<AssetGroup>> response = accountingAdminService.getAssetGroupForCard(cardNumber).execute();
            // A failed status or a null body counts as having no welcome bonus, so the method
            // returns true and a grant may go ahead; only an I/O error returns false.
            boolean hasWelcomeBonus = response.isSuccessful() && Objects.nonNull(response.body()) && response.body().stream()
                    .anyMatch(group -> WELCOME_BONUS.equals(group.getGroupId()));
            return !hasWelcomeBonus;
        } catch (IOException e) {
            log.error(ERROR_DURING_ADD_BONUSES_OPERATION);
            return false;
        }
    }

    @NotNull
    private Asset getAsset(String cardNumber, LocalDateTime bonusStartDate, LocalDateTime bonusEndDate) {
        Asset asset = new Asset();
        asset.setAmount(welcomeBonusAmount.longValue());
        asset.setCardNumber(cardNumber);
        asset.setAcceptId(WELCOME_BONUS);
        asset.setAcceptWeight(welcomeBonusAcceptWeight);
        asset.setTimeBeginAccept(Date.from(bonusStartDate.atZone(ZoneId.systemDefault()).toInstant()));
        asset.setTimeEndAccept(Date.from(bonusEndDate.atZone(ZoneId.systemDefault()).toInstant()));
        asset.setType(TypeOfAsset.ADD);
        // Calls differ in session id only by the current epoch millisecond.
        asset.setSessionId("telegramBot_" + Instant.now().toEpochMilli());
        return asset;
    }

    @NotNull
    private LocalDateTime getBonusEndDate() {
        // With 7 active days and now at 15:20 on day D, the end is 23:59:59 on day D+7; truncating
        // LocalTime.MAX to seconds drops its nanoseconds, so the end has no fraction of a second.
        return LocalDateTime.now()
                .plusDays(welcomeBonusDaysActive)
                .with(LocalTime.MAX.truncatedTo(ChronoUnit.SECONDS));
    }

    @NotNull
    private static LocalDateTime getBonusStartDate() {
        // Starting at 00:00 of the current day means a bonus granted late in the day still covers
        // the whole of that day.
        return LocalDateTime.now().with(LocalTime.MIDNIGHT);
    }
}

/*
 * Supplies the application-specific values and hooks that the inherited online licence check uses.
 * These are the licence file path, the product name, the build version, a hardware id taken from
 * the bot token property, and a map of service properties. The cash server's system date is
 * fetched with a Retrofit call and cached for five minutes under the key "date". That date serves
 * as the reference day for the expiration check and is also sent as a property. After online
 * verification, the Telegram bot is unblocked or blocked depending on the result.
 */
package su.obvaza.telegram.licence.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;

import retrofit2.Response;

import su.obvaza.licence.exceptions.LicenceVerificationException;
import su.obvaza.licence.online.service.CheckOnlineLicenceService;
import su.obvaza.licence.service.LicenceExpDateResult;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.infrastructure.telegram.TelegramAccountingBot;

@Service
@Slf4j
public class LicenceVerifier extends CheckOnlineLicenceService {
    private static final String LICENCE_FILE_PATH = "/opt/artixcs-telegram-bot/licence/licence.li4";
    private static final String PRODUCT_NAME = "TELEGRAM_BOT";

    /**
     * Filled from the bot token property, falling back to an empty string when the property is
     * absent.
     */
    @Value("${su.obvaza.telegram.bot.token:}")
    private String hardwareId;
    @Autowired
    private TelegramAccountingBot telegramAccountingBot;
    @Autowired
    private CsService csService;
    @Autowired
    private BuildProperties buildProperties;

    /**
     * The cache key is also the key looked up in the cash server response; an entry expires five
     * minutes after it is loaded.
     */
    private final LoadingCache<String, String> csSystemDate = CacheBuilder.newBuilder()
            .expireAfterWrite(5L, TimeUnit.MINUTES)
            .build(new CacheLoader<>() {

                @Override
                public @NotNull String load(@NotNull String date) {
                    return getCsSystemDate(date);
                }
            });

    public LicenceExpDateResult getLicenceExpirationDate() {
        // getIfPresent never triggers a load, so until getDefaultServiceProperties has loaded the
        // date, or after the entry expires, the local current date is used instead.
        String csStringDate = csSystemDate.getIfPresent("date");
        LocalDate csLocalDate = StringUtils.isEmpty(csStringDate) ? LocalDate.now() : LocalDate.parse(csStringDate);
        // The build time is converted in the system default zone here but in UTC below, so a build
        // near midnight can yield different dates in the two places.
        LocalDate buildDate = buildProperties.getTime().atZone(ZoneOffset.systemDefault()).toLocalDate();
        return getLicenceExpirationDate(LICENCE_FILE_PATH, csLocalDate, buildDate);
    }

    protected String getHardwareId() {
        return hardwareId;
    }

    protected String getAppType() {
        return PRODUCT_NAME;
    }

    protected String getAppVersion() {
        return buildProperties.getVersion();
    }

    protected Map<String, String> getDefaultServiceProperties() {
        Map<String, String> serviceInfo = new HashMap<>();
        try {
            // On a miss, get runs getCsSystemDate synchronously and caches whatever it returns.
            serviceInfo.put("csDate", csSystemDate.get("date"));
        } catch (ExecutionException e) {
            log.error("Can't get cached cashserver system date. ", e);
        }
        LocalDate buildDate = buildProperties.getTime().atZone(ZoneOffset.UTC).toLocalDate();
        serviceInfo.put("lastBuildDate", String.valueOf(buildDate));
        serviceInfo.put("product", PRODUCT_NAME);
        serviceInfo.put("version", buildProperties.getVersion());
        serviceInfo.put("key", hardwareId);
        return serviceInfo;
    }

    protected void checkVersion(String serviceVersion, String licenceVersion) throws LicenceVerificationException {
        // Only the part before the first dot is compared: "2.4.1" against "2.0" passes, while
        // "3.0" against "2.9" throws.
        if (!Objects.equals(serviceVersion.split("\\.")[0], licenceVersion.split("\\.")[0])) {
            throw new LicenceVerificationException("Неподходящая версия продукта");
        }
    }

    protected String getLicencePath() {
        return LICENCE_FILE_PATH;
    }

    /**
     * Called with the online verification result.
     */
    protected void afterOnlineLicenceVerify(boolean isValidLicence) {
        if (isValidLicence) {
            telegramAccountingBot.unblock();
        } else {
            telegramAccountingBot.block();
        }
    }

    private String getCsSystemDate(String date) {
        // Today's local date is returned whenever the call fails, the response is unsuccessful, or
        // the body lacks the key.
        String expirationDate = LocalDate.now().toString();
        try {
            Response<ModelMap> response = csService.getCsSystemInfo().execute();
            if (response.isSuccessful()) {
                ModelMap csSystemInfo = response.body();
                if (csSystemInfo.containsKey(date)) {
                    // Stored as a String and later read by LocalDate.parse, which accepts only ISO
                    // year-month-day text.
                    expirationDate = (String) csSystemInfo.get(date);
                }
            }
            return expirationDate;
        } catch (Exception e) {
            // Only the exception message is logged, and the fallback date is still returned, so
            // the cache stores it as well.
            log.error(e.getMessage());
            return expirationDate;
        }
    }
}

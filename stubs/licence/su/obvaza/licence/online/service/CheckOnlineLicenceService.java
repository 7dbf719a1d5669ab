// Stand-in for the maker's licence library (su.obvaza.licence), which is not available here.
package su.obvaza.licence.online.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

import su.obvaza.licence.exceptions.LicenceVerificationException;
import su.obvaza.licence.service.LicenceExpDateResult;

/**
 * Stand-in for the online licence check. There is no licence server here, so every verification
 * ends refused: afterOnlineLicenceVerify(false) is called at start and then every hour. It makes
 * no network call, reads no key and makes none.
 */
public abstract class CheckOnlineLicenceService {
    private static final Logger log = LoggerFactory.getLogger(CheckOnlineLicenceService.class);

    protected abstract String getHardwareId();

    protected abstract String getAppType();

    protected abstract String getAppVersion();

    protected abstract Map<String, String> getDefaultServiceProperties();

    protected abstract void checkVersion(String serviceVersion, String licenceVersion) throws LicenceVerificationException;

    protected abstract String getLicencePath();

    protected abstract void afterOnlineLicenceVerify(boolean isValidLicence);

    @PostConstruct
    @Scheduled(initialDelay = 3_600_000, fixedDelay = 3_600_000)
    public void verifyOnlineLicence() {
        log.error("Licence of {} {} is refused: no licence server is available", getAppType(), getAppVersion());
        afterOnlineLicenceVerify(false);
    }

    /**
     * Reads the licence file; the stand-in can verify no licence, so a file that is present is
     * reported as not valid, and no date is given.
     */
    public LicenceExpDateResult getLicenceExpirationDate(String path, LocalDate csDate, LocalDate buildDate) {
        if (path == null || !Files.isRegularFile(Path.of(path))) {
            return new LicenceExpDateResult(false, null, "Licence file not found: " + path);
        }
        return new LicenceExpDateResult(false, null, "Licence file is not valid: " + path);
    }
}

package su.obvaza.telegram.infrastructure.database.port;

import java.util.Locale;
import java.util.Set;

import su.obvaza.telegram.domain.Client;

/**
 * A common interface to operate with a entity locale
 */
public interface ILanguageService {
    /**
     * Gets a set filled with existed locales
     *
     * @return existed locales
     */
    Set<Locale> getExistingLocales();

    /**
     * Sets a client's language
     *
     * @param client client storing client's id in the db
     * @param locale client's locale
     */
    void setClientLocale(final Client client, final Locale locale);

    /**
     * Returns a boolean result of checking a client locale is stored in db
     *
     * @param client client entity to find its id in the db
     * @return true if client's locale is stored in the db, otherwise false
     */
    boolean hasClientLocale(final Client client);

    /**
     * Localizes @msg content by the given parameters
     *
     * @param msg    message to find a key at bundle
     * @param client entity with locale using to finding client's language
     * @return Returns a string of either @param msg or localized content
     */
    String localizeMessage(final String msg, final Client client);
}

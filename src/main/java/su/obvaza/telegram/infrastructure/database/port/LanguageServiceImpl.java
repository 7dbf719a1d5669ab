/*
 * Stores each client's chosen language code in ClientLocaleRepository, keyed by client id, and
 * translates message keys using properties bundles read from the directory in localeDirPath.
 * localizeMessage reads the client's stored language, defaulting to "ru". It tries the
 * MessagesBundle files first, then the Sample_MessagesBundle files, and returns the key unchanged
 * if neither has it. getExistingLocales finds the available languages by scanning file names in
 * the same directory.
 */
package su.obvaza.telegram.infrastructure.database.port;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.database.entity.ClientLocale;
import su.obvaza.telegram.infrastructure.database.repository.ClientLocaleRepository;

@Slf4j
@Service
public class LanguageServiceImpl implements ILanguageService {

    /**
     * Base names of the main bundle and of the fallback bundle tried when the main one or its key
     * is missing.
     */
    private static final String LOCALE_FILE_BASE_NAME = "MessagesBundle";
    private static final String SAMPLE_LOCALE_FILE_BASE_NAME = "Sample_MessagesBundle";

    /**
     * The default path is relative to the process working directory. The same directory serves
     * both the file scan and the bundle class loader.
     */
    @Value("${localeDirPath:src/main/resources/locale}")
    private String localeDirPath;

    private final ClientLocaleRepository clientLocaleRepository;

    @Autowired
    public LanguageServiceImpl(final ClientLocaleRepository clientLocaleRepository) {
        this.clientLocaleRepository = clientLocaleRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Locale> getExistingLocales() {
        final Set<Locale> locales = new HashSet<>();
        // Files.walk descends into subdirectories as well. For example,
        // MessagesBundle_en.properties becomes "en", and Locale("en") is added.
        // Sample_MessagesBundle files do not match because their names start with "Sample_".
        try (final Stream<Path> paths = Files.walk(Paths.get(localeDirPath))) {
            paths.forEach(path -> {
                if (!Files.isDirectory(path) && path.toFile().getName().startsWith(LOCALE_FILE_BASE_NAME + "_")) {
                    final String language = path.getFileName().toString()
                            .replaceFirst(LOCALE_FILE_BASE_NAME + "_", "")
                            .replace(".properties", "");
                    locales.add(new Locale(language));
                }
            });
        } catch (IOException e) {
            // If the directory cannot be opened, the error is logged and an empty set is returned
            // instead of an exception.
            log.error("Error while getting localization files. {}", e);
        }
        return locales;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasClientLocale(final Client client) {
        return clientLocaleRepository.existsById(client.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClientLocale(final Client client, Locale locale) {
        // Only the language part of the locale is kept, so any country or variant is lost.
        clientLocaleRepository.save(new ClientLocale(client.getId(), locale.getLanguage()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String localizeMessage(String message, Client client) {
        // A null key passes straight through, and the client lookup is skipped.
        if (message == null) {
            return null;
        }

        // A client with no stored locale is treated as "ru", but nothing is saved for them, so
        // hasClientLocale still returns false.
        final Locale locale = new Locale(clientLocaleRepository.findById(client.getId())
                .orElse(new ClientLocale(client.getId(), "ru")).getLanguage());
        String localizedMessage;

        try {
            localizedMessage = localizeFromFile(LOCALE_FILE_BASE_NAME, locale, message);
        } catch (MissingResourceException | IOException ex1) {
            try {
                localizedMessage = localizeFromFile(SAMPLE_LOCALE_FILE_BASE_NAME, locale, message);
            } catch (MissingResourceException | IOException ex2) {
                localizedMessage = message;
            }
        }

        return localizedMessage;
    }

    /**
     * Builds a URLClassLoader rooted at localeDirPath for this call only and closes it when the
     * lookup finishes. Bundles are therefore resolved from the file system rather than from the
     * classpath, using UTF8Control as the bundle control.
     */
    private final String localizeFromFile(final String fileName, final Locale locale, final String message) throws IOException {
        final File file = new File(localeDirPath); // specify directory containing .properties
        final URL[] urls = {file.toURI().toURL()};
        String localizedMessage;
        try (final URLClassLoader loader = new URLClassLoader(urls)) {
            final ResourceBundle bundle = ResourceBundle.getBundle(fileName, locale, loader, new UTF8Control());
            localizedMessage = bundle.getString(message);
        }
        return localizedMessage;
    }

}

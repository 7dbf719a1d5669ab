/*
 * Text localized for one client, resolved once in the constructor through the ILanguageService
 * bean taken from TelegramContext. toString returns that stored result, so the Spring context must
 * already be set when an instance is made.
 */
package su.obvaza.telegram.infrastructure;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.database.port.ILanguageService;

/**
 * Получает сообщение в соответствии с локалью клиента
 */

public class LocaleMessage {
    private final String text;

    public LocaleMessage(String text, Client client) {
        ILanguageService languageService = TelegramContext.getBean(ILanguageService.class);
        this.text = languageService.localizeMessage(text, client);

    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Declares client persistence keyed by chat or client id: save with a boolean result, existence
 * check, fetch, personal-data read and write, removal, and reading the domain Card linked to a
 * client.
 */
package su.obvaza.telegram.port.output;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;

public interface ClientOutputPort {
    boolean save(Client client);

    Client getClientById(Long chatId);

    boolean isExistClientWithId(Long chatId);

    ClientPersonalData getClientPersonalData(Long chatId);

    void saveClientPersonalData(ClientPersonalData personalData);

    void removeClientById(Long clientId);

    Card getCardByClientId(Long clientId);
}

/*
 * Use case turning a chat id into a Client.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.Client;

public interface JoinClientUseCase extends UseCase {
    Client execute(Long chatId);
}

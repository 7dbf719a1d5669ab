/*
 * Use case resolving a chat id to a domain Card.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.Card;

public interface FetchCardUseCase extends UseCase {
    Card execute(final Long chatId);
}

package su.obvaza.telegram.infrastructure.database.repository;

import su.obvaza.telegram.infrastructure.database.entity.MessageQueue;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом {@link MessageQueue}
 */
public interface MessageQueueRepository extends PagingCrudRepository<MessageQueue, Long> {

}

package su.obvaza.telegram.infrastructure.database.repository;

import su.obvaza.telegram.infrastructure.database.entity.Mail;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом {@link Mail}
 */
public interface MailRepository extends PagingCrudRepository<Mail, String> {
}

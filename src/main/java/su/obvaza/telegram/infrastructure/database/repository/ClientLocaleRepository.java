package su.obvaza.telegram.infrastructure.database.repository;

import su.obvaza.telegram.infrastructure.database.entity.ClientLocale;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом {@link ClientLocale}.
 */
public interface ClientLocaleRepository extends PagingCrudRepository<ClientLocale, Long> {

}

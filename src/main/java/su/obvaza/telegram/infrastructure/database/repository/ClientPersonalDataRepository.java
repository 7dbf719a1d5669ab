package su.obvaza.telegram.infrastructure.database.repository;

import su.obvaza.telegram.infrastructure.database.entity.ClientPersonalDataDao;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом {@link ClientPersonalDataDao}
 */
public interface ClientPersonalDataRepository extends PagingCrudRepository<ClientPersonalDataDao, Long> {

}

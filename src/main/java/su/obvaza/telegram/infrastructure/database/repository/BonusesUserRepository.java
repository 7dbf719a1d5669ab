package su.obvaza.telegram.infrastructure.database.repository;

import java.util.Collection;

import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.port.PagingCrudRepository;

/**
 * Репозиторий для работы с типом пользователя (клиента) с бонусами {@link BonusesUser}
 */
public interface BonusesUserRepository extends PagingCrudRepository<BonusesUser, Long> {

    /**
     * Возвращает все сущности с хранящимся телефоном {@code phoneNumber}
     *
     * @param phoneNumber телефонный номер
     * @return коллекцию сущностей
     */
    Collection<BonusesUser> findByPhoneNumber(int[] phoneNumber);
}

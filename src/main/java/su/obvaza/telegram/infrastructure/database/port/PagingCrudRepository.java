package su.obvaza.telegram.infrastructure.database.port;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * Combines {@link PagingAndSortingRepository} and {@link CrudRepository}
 */
public interface PagingCrudRepository<T, ID> extends PagingAndSortingRepository<T, ID>, CrudRepository<T, ID> {

}

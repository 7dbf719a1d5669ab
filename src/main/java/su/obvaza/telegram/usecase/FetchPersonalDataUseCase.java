/*
 * Use case returning personal data for a client id.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.ClientPersonalData;

public interface FetchPersonalDataUseCase extends UseCase {
    ClientPersonalData execute(Long clientId);
}

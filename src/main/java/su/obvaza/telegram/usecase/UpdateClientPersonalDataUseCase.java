/*
 * Use case taking personal data and returning a ClientPersonalData result.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.ClientPersonalData;

public interface UpdateClientPersonalDataUseCase extends UseCase {
    ClientPersonalData execute(ClientPersonalData personalData);
}

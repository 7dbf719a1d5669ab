/*
 * Takes personal data and returns nothing; does not extend UseCase.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.ClientPersonalData;

public interface UpdateCsClientUseCase {
    void execute(ClientPersonalData personalData);
}

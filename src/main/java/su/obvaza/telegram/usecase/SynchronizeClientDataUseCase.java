/*
 * Takes a client id and returns nothing; does not extend the UseCase marker.
 */
package su.obvaza.telegram.usecase;

public interface SynchronizeClientDataUseCase {
     void execute(Long clientId);
}

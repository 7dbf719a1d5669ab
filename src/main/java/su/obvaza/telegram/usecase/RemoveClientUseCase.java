/*
 * Use case taking a client id and returning nothing.
 */
package su.obvaza.telegram.usecase;

public interface RemoveClientUseCase extends UseCase {
    void execute(Long clientId);
}

/*
 * Use case that takes a client and a phone number and returns a Client.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;

public interface ClientAutoDetectionUseCase extends UseCase {
    Client execute(Client client, PhoneNumber phoneNumber);
}

/*
 * Declares one lookup of a client's personal data by a PhoneNumber value object.
 */
package su.obvaza.telegram.port.input;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;

public interface ClientInputPort {
    ClientPersonalData findInfoClientByPhoneNumber(PhoneNumber phoneNumber);
}

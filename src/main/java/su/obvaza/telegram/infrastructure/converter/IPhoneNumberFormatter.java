/*
 * Contract for turning a PhoneNumber into its output string.
 */
package su.obvaza.telegram.infrastructure.converter;

import su.obvaza.telegram.domain.valueobject.PhoneNumber;

public interface IPhoneNumberFormatter {
    String format(PhoneNumber number);
}

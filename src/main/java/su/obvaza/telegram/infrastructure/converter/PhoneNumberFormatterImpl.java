/*
 * Formats a phone number by writing its digits from PhoneNumber.getNumbers() into a mask. Each
 * digit replaces the leftmost remaining "*", working from left to right. The mask comes from
 * phone_number.out_mask and defaults to "+7**********".
 */
package su.obvaza.telegram.infrastructure.converter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.domain.valueobject.PhoneNumber;

@Component
public class PhoneNumberFormatterImpl implements IPhoneNumberFormatter {

    private final String outMask;

    public PhoneNumberFormatterImpl(@Value("${phone_number.out_mask:+7**********}") String outMask) {
        this.outMask = outMask;
    }

    @Override
    public String format(PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }

        final int[] numbers = phoneNumber.getNumbers();
        String formattedPhoneNumber = outMask;

        // With the default mask, the digits 9,1,2,3,4,5,6,7,8,9 give "+79123456789". Once the
        // stars run out, replaceFirst finds nothing, so extra digits are dropped. Too few digits
        // leave trailing "*" characters in the result.
        for (int number : numbers) {
            formattedPhoneNumber = formattedPhoneNumber.replaceFirst("\\*", String.valueOf(number));
        }

        return formattedPhoneNumber;
    }
}

/*
 * Phone number held as an array of single digits. The string constructor keeps every digit
 * character of its input in order and drops the first one when exactly eleven are found. The array
 * constructor stores the given digits as they are, without that rule.
 */
package su.obvaza.telegram.domain.valueobject;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

@Getter
public class PhoneNumber {
    private final int[] numbers;

    public PhoneNumber(int[] numbers) {
        this.numbers = numbers;
    }

    public PhoneNumber(String phoneNumber) {
        Queue<Integer> numbers = new LinkedList<>();
        // Example: "+1 (234) 567-89-01" yields eleven digits, so the leading 1 is dropped and
        // 2345678901 remains; inputs with ten or twelve digits are kept whole.
        Matcher matcher = Pattern.compile("\\d").matcher(phoneNumber);
        while(matcher.find()) {
            numbers.add(Integer.valueOf(matcher.group()));
        }
        // 11 digits means a leading country code, which is dropped
        if(numbers.size() == 11) {
            numbers.poll();
        }
        this.numbers = new int[numbers.size()];
        for(int i = 0; i < this.numbers.length; i ++) {
            this.numbers[i] = numbers.poll();
        }
    }
}

/*
 * Checks that Email keeps a well-formed address as given and throws IncorrectEmailAddress for
 * null, blank, a missing local part or domain, a domain without a suffix, and an inner space.
 */
package su.obvaza.telegram.domain.valueobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import su.obvaza.telegram.domain.exception.IncorrectEmailAddress;

class EmailTest {

    @Test
    void acceptsWellFormedAndRefusesMalformedAddresses() {
        assertEquals("ivanov@mail.ru", new Email("ivanov@mail.ru").address());
        for (String bad : new String[]{null, " ", "ivanov", "ivanov@", "@mail.ru", "ivanov@mail", "iv anov@mail.ru"}) {
            // String.valueOf labels each failure with the bad input, printing "null" for the null
            // entry.
            assertThrows(IncorrectEmailAddress.class, () -> new Email(bad), String.valueOf(bad));
        }
    }
}

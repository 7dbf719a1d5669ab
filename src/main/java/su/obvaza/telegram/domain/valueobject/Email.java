/*
 * Value object for an email address: the constructor keeps the address only when EmailValidator
 * approves it and throws IncorrectEmailAddress otherwise.
 */
package su.obvaza.telegram.domain.valueobject;

import su.obvaza.telegram.domain.exception.IncorrectEmailAddress;
import su.obvaza.telegram.share.validate.EmailValidator;

public record Email(String address) {
    public Email(String address) {
        if (new EmailValidator().validate(address)) {
            this.address = address;
        } else {
            throw new IncorrectEmailAddress();
        }
    }
}

// Stand-in for the maker's licence library (su.obvaza.licence), which is not available here.
package su.obvaza.licence.exceptions;

public class LicenceVerificationException extends Exception {

    public LicenceVerificationException(String message) {
        super(message);
    }
}

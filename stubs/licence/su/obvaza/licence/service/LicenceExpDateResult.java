// Stand-in for the maker's licence library (su.obvaza.licence), which is not available here.
package su.obvaza.licence.service;

import java.time.LocalDate;

/**
 * What is known of the licence's expiry: the date, or none and the reason why.
 */
public record LicenceExpDateResult(boolean valid, LocalDate expirationDate, String message) {
}

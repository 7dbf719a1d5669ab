// Stand-in for the maker's licence library (su.obvaza.licence), which is not available here.
package su.obvaza.licence.online.rest;

/**
 * Stand-in: the real configuration registers the client of the online licence server. There is no
 * such server here, so it registers nothing.
 */
public class OnlineLicenceRestClientConfiguration {
}

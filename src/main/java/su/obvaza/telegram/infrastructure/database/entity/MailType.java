/*
 * Enum naming the two mailing kinds: delayed and scheduled.
 */
package su.obvaza.telegram.infrastructure.database.entity;

public enum MailType {
    DELAYED, SCHEDULED
}

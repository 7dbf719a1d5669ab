/*
 * Four bare constants naming asset kinds, with no fields or behaviour.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

public enum TypeOfAsset {
    PAY,
    BACK,
    ADD,
    SUB;

}

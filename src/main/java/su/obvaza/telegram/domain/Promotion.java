/*
 * Immutable carrier for a promotion's name, description, image and bonus flag.
 */
package su.obvaza.telegram.domain;

public record Promotion(String name, String description, SourceFile image, Boolean bonusPromotion) {
}

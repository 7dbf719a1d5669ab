/*
 * Product name, Base64 image and list of sizes for one article, as shown by RemainInfoScreen.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.domain;

public record RemainInfo(String name,
                         String image,
                         String[] sizes) {
}

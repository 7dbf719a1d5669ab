/*
 * Immutable holder of one till transaction's identifiers: shop, cash code, shift and check
 * numbers, and a time value. All five fields are final and are set once in the constructor.
 */
package su.obvaza.telegram.infrastructure.external.salerenderer.domain;

public class AssetTransactionData {

    private final String shopId;

    private final String cashCode;

    private final Integer shiftNum;

    private final Integer checkNum;

    private final Long timeFromCash;

    public AssetTransactionData(String shopId, String cashCode, Integer shiftNum, Integer checkNum, Long timeFromCash) {
        this.shopId = shopId;
        this.cashCode = cashCode;
        this.shiftNum = shiftNum;
        this.checkNum = checkNum;
        this.timeFromCash = timeFromCash;
    }
}

/*
 * Maps integer status codes to card statuses; 2 and any code outside 0, 1, 3, 4 become UNKNOWN.
 */
package su.obvaza.telegram.domain;

public enum CardStatus {
  EARN_PAY, NO_OPERATION, EARN_ONLY, PAY_ONLY, UNKNOWN;

  public static CardStatus findByValue(final int value){
    return switch (value) {
      case 0 -> EARN_PAY;
      case 1 -> NO_OPERATION;
      case 3 -> EARN_ONLY;
      case 4 -> PAY_ONLY;
      default -> UNKNOWN;
    };
  }
}

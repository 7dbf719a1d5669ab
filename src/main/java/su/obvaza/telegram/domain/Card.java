/*
 * Holds a card number with its status and blocked flag, and decides whether the card is usable.
 */
package su.obvaza.telegram.domain;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class Card {
  @Getter
  private final String number;
  private final CardStatus status;
  private final boolean isBlocked;

  public boolean isActive() {
    // Active means unblocked and EARN_ONLY or EARN_PAY; an unblocked PAY_ONLY card is inactive.
    return !(isBlocked || (status != CardStatus.EARN_ONLY && status != CardStatus.EARN_PAY));
  }
}

/*
 * Holds a button's label and action, plus a random UUID id that screens send as callback data and
 * match clicks against.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import java.util.UUID;

import lombok.Getter;

public class Button {
  @Getter
  private final String id = UUID.randomUUID().toString();
  @Getter
  private final String text;
  @Getter
  private final Callback callback;

  public Button(String text, Callback callback) {
    this.text = text;
    this.callback = callback;
  }
}

/*
 * Action a screen runs when the user presses the matching button.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

public interface Callback {
  void execute();
}

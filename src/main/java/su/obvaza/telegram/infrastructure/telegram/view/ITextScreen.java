/*
 * Text screen with buttons, button rows and a replace-mode switch.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

public interface ITextScreen extends IScreen {
  void setText(String text);

  void addButton(String text, Callback callback);
  void addLineButton(ILineButtons lineButtons);

  void onReplaceMod();
  void offReplaceMod();
}

/*
 * Row of buttons built by chained addButton calls.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import java.util.Collection;

public interface ILineButtons {
    ILineButtons addButton(String text, Callback callback);
    Collection<Button> getButtons();
}

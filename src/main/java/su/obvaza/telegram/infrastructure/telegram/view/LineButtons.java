/*
 * Keeps buttons in insertion order and returns itself from addButton for chaining. getButtons
 * hands out the live list, so changes to it affect this row.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import java.util.Collection;
import java.util.LinkedList;

public class LineButtons implements ILineButtons {
    private final Collection<Button> buttons = new LinkedList<>();

    @Override
    public ILineButtons addButton(String text, Callback callback) {
        buttons.add(new Button(text, callback));
        return this;
    }

    @Override
    public Collection<Button> getButtons() {
        return buttons;
    }
}

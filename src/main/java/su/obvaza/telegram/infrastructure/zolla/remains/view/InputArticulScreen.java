/*
 * Asks the user for an article number and hands each typed reply to the InputArticulListener set
 * through addInputListener. load clears the buttons and listeners, sets the prompt text, loads the
 * base screen, and only then registers the input handler.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.view;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;

@Component
@Scope("prototype")
public class InputArticulScreen extends TextScreenImpl {

    private InputArticulListener inputArticulListener;

    @Override
    public void load() {
        offReplaceMod();
        buttons.clear();
        clearListeners();
        goToInputTmcArticle();
    }

    private void goToInputTmcArticle() {
        setText("input_goodsitem_articul");
        super.load();
        // The lambda reads inputArticulListener only when input arrives, so addInputListener may
        // be called after load but must come before the user replies; if the listener is still
        // null, a NullPointerException is thrown.
        addUserInputDataListener(articul -> inputArticulListener.apply(articul));
    }

    public void addInputListener(InputArticulListener inputArticulListener) {
        this.inputArticulListener = inputArticulListener;
    }

    @FunctionalInterface
    public interface InputArticulListener {
        void apply(String articul);
    }

}

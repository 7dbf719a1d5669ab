/*
 * Contract for rewriting outgoing bot requests in place before they are sent. A separate SendPhoto
 * overload handles photo captions and keyboards.
 */
package su.obvaza.telegram.infrastructure.locale;

import java.io.Serializable;

import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;

public interface ITranslateService {

    <T extends Serializable> void translate(PartialBotApiMethod<T> outgoingMessage);

    void translate(SendPhoto sendPhoto);

}

/*
 * Per-recipient state that builds and submits the Telegram request. A promotion with an image
 * becomes a photo with the description as its caption; otherwise it becomes a plain text message.
 * Both use HTML parse mode. The outcome of the submission picks the next state: success holding
 * the returned promise, or failure on any exception.
 */
package su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates;

import com.google.common.io.ByteSource;

import java.io.InputStream;

import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.telegram.TaskExecuteMethodPromise;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;

public class PushToNumberInProgressState implements PushToNumberState {

    private static final String DESCRIPTION = "Сейчас идет отправка";
    private static final String STATE_MESSAGE = PushToNumberStateUtils.IN_PROGRESS;

    @Override
    public PushToNumberState send(Long chatId, Promotion promotion) {
        // States are created with new, so the out port is fetched from the static context on each
        // call.
        TelegramMessageOutPort messageOutPort = TelegramContext.getBean(TelegramMessageOutPort.class);
        try{
            PartialBotApiMethod<?> method;
            if (promotion.image() != null){
                // The image bytes are wrapped in a stream so InputFile can upload them under the
                // promotion's file name.
                InputStream fileStream = ByteSource.wrap(promotion.image().content()).openStream();
                InputFile file = new InputFile(fileStream, promotion.image().fileName());
                method = SendPhoto.builder()
                        .chatId(chatId)
                        .caption(promotion.description())
                        .parseMode("html")
                        .photo(file)
                        .build();
            }else{
                method = SendMessage.builder()
                        .text(promotion.description())
                        .parseMode("html")
                        .chatId(chatId)
                        .build();
            }
            // Success is recorded as soon as sendMessage returns a promise, and that promise is
            // carried into the success state.
            TaskExecuteMethodPromise promise = messageOutPort.sendMessage(method, 2);
            return new PushToNumberSuccessState(promise);
        }catch (Exception e){
            return new PushToNumberFailedState();
        }
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getStateMessage() {
        return STATE_MESSAGE;
    }
}

/*
 * Wraps the OkHttp Telegram client so each outgoing call is first handed to the translation
 * service, and lets the generic execute and executeAsync be switched off at run time. While
 * blocked, those two return a placeholder message carrying the licence text without contacting
 * Telegram. The photo and media-edit overloads translate and send whatever the flag says.
 */
package su.obvaza.telegram.infrastructure.telegram.custom;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.telegram.telegrambots.client.okhttp.OkHttpTelegramClient;
import org.telegram.telegrambots.meta.api.methods.botapimethods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageMedia;
import org.telegram.telegrambots.meta.api.objects.message.Message;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

import su.obvaza.telegram.infrastructure.locale.ITranslateService;

@Slf4j
public class BlockingTelegramClient extends OkHttpTelegramClient {

    private final static String LICENCE_IS_NOT_VALID = "Licence is not valid";

    private final ITranslateService translateService;
    /**
     * Volatile so a block or unblock made on one thread is seen by threads already sending
     * requests; starts false, so a new client sends normally.
     */
    private volatile boolean blocked = false;

    public BlockingTelegramClient(OkHttpClient client, String botToken, ITranslateService translateService) {
        super(client, botToken);
        this.translateService = translateService;
    }

    /**
     * Logs an error on each call and builds a message with id -1 and the licence text, which
     * callers receive in place of a real response.
     */
    private static Message getFakeMessage(){
        log.error(LICENCE_IS_NOT_VALID);
        Message fakeMessage = new Message();
        fakeMessage.setMessageId(-1);
        fakeMessage.setText(LICENCE_IS_NOT_VALID);

        return fakeMessage;
    }

    public void block(){
        this.blocked = true;
    }

    public void unblock(){
        this.blocked = false;
    }

    @Override
    public <T extends Serializable, Method extends BotApiMethod<T>> T execute(final Method method) throws TelegramApiException {
        // When blocked the method is neither translated nor sent.
        if (blocked) {
            return (T) getFakeMessage();
        }

        // Translation runs before sending, so whatever it changes in the method goes out with the
        // request.
        translateService.translate(method);

        return super.execute(method);
    }

    @Override
    public Serializable execute(EditMessageMedia editMessageMedia) throws TelegramApiException {
        translateService.translate((PartialBotApiMethod) editMessageMedia);

        return super.execute(editMessageMedia);
    }

    @Override
    public Message execute(SendPhoto sendPhoto) throws TelegramApiException {
        translateService.translate(sendPhoto);

        return super.execute(sendPhoto);
    }

    @Override
    public <T extends Serializable, Method extends BotApiMethod<T>> CompletableFuture<T> executeAsync(final Method method) throws TelegramApiException {
        if (blocked) {
            // An already completed future lets asynchronous callers see the placeholder at once
            // rather than a failure.
            return (CompletableFuture<T>) CompletableFuture.completedFuture(getFakeMessage());
        }

        translateService.translate(method);

        return super.executeAsync(method);
    }

}

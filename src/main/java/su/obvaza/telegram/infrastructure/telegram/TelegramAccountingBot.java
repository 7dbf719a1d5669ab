/*
 * A long-polling bot that publishes its command menu on registration and handles each update on a
 * new thread. That thread binds a Session to the sender's id. It sends slash commands to the
 * command factory and sends other text, contacts and button clicks to the current screen's
 * callback. Known exceptions become message keys sent back to the chat, and the session is
 * released at the end. The execute methods pass straight to the blocking client, and block/unblock
 * switch that client only when the state changes.
 */
package su.obvaza.telegram.infrastructure.telegram;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.longpolling.BotSession;
import org.telegram.telegrambots.longpolling.interfaces.LongPollingUpdateConsumer;
import org.telegram.telegrambots.longpolling.starter.AfterBotRegistration;
import org.telegram.telegrambots.longpolling.starter.SpringLongPollingBot;
import org.telegram.telegrambots.longpolling.util.LongPollingSingleThreadUpdateConsumer;
import org.telegram.telegrambots.meta.api.methods.botapimethods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.commands.SetMyCommands;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageMedia;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.commands.BotCommand;
import org.telegram.telegrambots.meta.api.objects.commands.scope.BotCommandScopeDefault;
import org.telegram.telegrambots.meta.api.objects.message.Message;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

import su.obvaza.telegram.domain.exception.IncorrectEmailAddress;
import su.obvaza.telegram.infrastructure.command.TCommand;
import su.obvaza.telegram.infrastructure.command.UserCommandFactory;
import su.obvaza.telegram.infrastructure.command.visibility.FeatureVisibilityService;
import su.obvaza.telegram.infrastructure.command.visibility.TelegramFeature;
import su.obvaza.telegram.infrastructure.exception.BirthDayValidationException;
import su.obvaza.telegram.infrastructure.exception.CardNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.ClientNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.NameValidatorException;
import su.obvaza.telegram.infrastructure.exception.RemainsNotFoundException;
import su.obvaza.telegram.infrastructure.exception.ServerNotAvailableException;
import su.obvaza.telegram.infrastructure.telegram.custom.BlockingTelegramClient;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.view.DataObject;
import su.obvaza.telegram.infrastructure.telegram.view.MissPropertyException;
import su.obvaza.telegram.infrastructure.telegram.view.SomeUseCaseInProgressException;
import su.obvaza.telegram.usecase.interactor.exception.CardNotActiveException;

@Slf4j
@Component
public class TelegramAccountingBot implements
        SpringLongPollingBot,
        LongPollingSingleThreadUpdateConsumer {

    /**
     * Menu label for each feature. Only features enabled at registration get an entry, and Map.of
     * iteration order is unspecified, so the menu order can differ between runs.
     */
    private static final Map<TelegramFeature, String> commands = Map.of(
            TelegramFeature.START, "Вернуться на главный экран",
            TelegramFeature.PURCHASE, "История покупок",
            TelegramFeature.PROMOTION, "Акции и предложения",
            TelegramFeature.BONUS_PROMOTION, "Получить больше бонусов",
            TelegramFeature.PROFILE, "Профиль"
    );

    private final BlockingTelegramClient telegramClient;
    private final UserCommandFactory commandFactory;
    private final FeatureVisibilityService featureService;

    @Value("${su.obvaza.telegram.bot.token}")
    private String token;

    /**
     * Remembers whether the client is blocked, so block and unblock act only on a real state
     * change.
     */
    private boolean blocked;


    @Autowired
    public TelegramAccountingBot(
            final BlockingTelegramClient telegramClient,
            final UserCommandFactory commandFactory,
            final FeatureVisibilityService featureService) {
        this.telegramClient = telegramClient;
        this.commandFactory = commandFactory;
        this.featureService = featureService;
    }

    @AfterBotRegistration
    public void afterRegistration(BotSession botSession) {
        log.info("Start it!");
        createMenu();
    }

    /**
     * Each enabled feature becomes "/" plus its command name. A failed SetMyCommands is only
     * logged, so the bot keeps running without a menu.
     */
    private void createMenu() {
        List<BotCommand> listOfCommands = new ArrayList<>();

        for (Map.Entry<TelegramFeature, String> command : commands.entrySet()) {
            if (featureService.isEnabled(command.getKey())) {
                String commandName = "/" + command.getKey().getCommand();
                listOfCommands.add(new BotCommand(commandName, command.getValue()));
            }
        }

        try {
            telegramClient.execute(new SetMyCommands(listOfCommands, new BotCommandScopeDefault(), null));
        } catch (TelegramApiException e) {
            log.error("Error setting bot's commands.", e);
        }
    }

    private void asyncupdate(Update update) {
        // Updates with neither a message nor a callback never touch the Session. The only one
        // acted on is a member status of "kicked", which removes the client by that chat's id.
        // Everything else is dropped.
        if (update.getCallbackQuery() == null && update.getMessage() == null) {
            if (update.getMyChatMember() != null
                    && update.getMyChatMember().getNewChatMember() != null
                    && "kicked".equals(update.getMyChatMember().getNewChatMember().getStatus())) {
                UseCaseFactory.removeClientUseCase().execute(update.getMyChatMember().getChat().getId());
            }
            return;
        }
        Long chatId = update.hasCallbackQuery()
                ? update.getCallbackQuery().getFrom().getId()
                : update.getMessage().getFrom().getId();
        // Session.capture must come before any Session.scope() call. The finally block releases it
        // on every path, including the early returns.
        Session.capture(chatId);
        try {
            if (update.hasCallbackQuery()) {
                // A button press hands its callback data to the current screen under "click". It
                // returns before markAsDirty, so presses do not mark the session dirty.
                DataObject dataObject = new DataObject();
                dataObject.setProperty("click", update.getCallbackQuery().getData());
                Session.scope().getScreen().callback(dataObject);
                return;
            }
            Session.scope().markAsDirty();
            String messageText = update.getMessage().getText();

            // For example, "/start 12 ab" splits on whitespace into ["/start","12","ab"], giving
            // command "start" and params ["12","ab"].
            if (StringUtils.isNotEmpty(messageText) && messageText.startsWith("/")) {
                String[] words = StringUtils.split(messageText);
                String command = StringUtils.substring(words[0], 1);
                String[] params = Arrays.copyOfRange(words, 1, words.length);

                TCommand tCommand = commandFactory.getCommand(command, chatId);
                tCommand.execute(chatId, params);
                return;
            }

            // Each property is set only when present. A message with neither text nor contact
            // reaches the screen as an empty DataObject.
            DataObject dataObject = new DataObject();

            if (StringUtils.isNotEmpty(messageText)) {
                dataObject.setProperty("message", messageText);
            }

            if (update.getMessage().getContact() != null) {
                dataObject.setProperty("contact", update.getMessage().getContact());
            }

            Session.scope().getScreen().callback(dataObject);
        } catch (ClientNotFoundOnServerException | CardNotFoundOnServerException ex) {
            sendSimpleMessage("client_does_not_have_card", chatId);
        } catch (NullPointerException ex) {
            if(Session.scope().getScreen() == null) {
                sendSimpleMessage("session_aborted", chatId);
                commandFactory.getCommand("start", chatId).execute(chatId);
            } else {
                log.error("Нарушена структура данных. Обратитесь в техническую поддержку Examplesoft", ex);
                sendSimpleMessage("unknown_exception", chatId);
            }
        } catch (IncorrectEmailAddress ex) {
            sendSimpleMessage("email_incorrect", chatId);
        } catch (CardNotActiveException ex) {
            sendSimpleMessage("card_not_active", chatId);
        } catch (ServerNotAvailableException ex) {
            log.warn("", ex);
            sendSimpleMessage("server_not_available", chatId);
        } catch (MissPropertyException ignore) {
        } catch (SomeUseCaseInProgressException ex) {
            sendSimpleMessage("command_is_now_running", chatId);
        } catch (BirthDayValidationException | NameValidatorException | RemainsNotFoundException ex) {
            sendSimpleMessage(ex.getMessage(), chatId);
        } catch (Exception ex) {
            log.error("Непредвиденная ошибка", ex);
            sendSimpleMessage("unknown_exception", chatId);
        } finally {
            Session.release();
        }
    }

    /**
     * Replies use HTML parse mode. Because markAsDirty goes through Session.scope(), this needs a
     * captured session. Send failures are logged, not rethrown.
     */
    private void sendSimpleMessage(String messageText, Long chatId) {
        SendMessage message = SendMessage
                .builder()
                .text(messageText)
                .parseMode("html")
                .chatId(chatId)
                .build();
        Session.scope().markAsDirty();
        try {
            telegramClient.execute(message);
        } catch (TelegramApiException telegramException) {
            log.error("Нарушена работа с телеграм ботом, возможно изменилось API",
                    telegramException);
        }
    }

    /**
     * These execute methods run the call directly on the caller's thread through the blocking
     * client and throw its TelegramApiException.
     */
    public <T extends Serializable, Method extends BotApiMethod<T>> T execute(Method method) throws TelegramApiException {
        return telegramClient.execute(method);
    }

    public Serializable execute(EditMessageMedia method) throws TelegramApiException {
        return telegramClient.execute(method);
    }

    public final Message translatedExecute(SendPhoto sendPhoto) throws TelegramApiException {
        return telegramClient.execute(sendPhoto);
    }

    @Override
    public String getBotToken() {
        return token;
    }

    @Override
    public LongPollingUpdateConsumer getUpdatesConsumer() {
        return this;
    }

    /**
     * Only the first call while unblocked logs and blocks the client. Repeated calls do nothing
     * until unblock.
     */
    public void block() {
        if (!blocked) {
            log.error("Telegram bot has been blocked, because current online licence is not valid");
            telegramClient.block();
            blocked = true;
        }
    }

    public void unblock() {
        if (blocked) {
            telegramClient.unblock();
            log.info("Telegram bot is unblocked now!");
            blocked = false;
        }
    }

    @Override
    public void consume(final Update update) {
        // Each update gets its own new thread, so updates run concurrently, with no ordering
        // between them kept here.
        new Thread(() -> asyncupdate(update)).start();
    }
}

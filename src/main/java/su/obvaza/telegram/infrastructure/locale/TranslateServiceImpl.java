/*
 * Rewrites outgoing bot requests in place so that their text, captions and button labels all pass
 * through one pipeline: HTML formatting, localization for the chat, then evaluation by
 * SpelEvaluator. The generic translate picks a branch by the concrete request type, and SendPhoto
 * has its own overload. Each call builds a Client holding only the chat id, which the language
 * service and evaluator receive as context. Because the request object is mutated, translate must
 * run before the request is executed.
 */
package su.obvaza.telegram.infrastructure.locale;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageMedia;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.ReplyKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardButton;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.KeyboardRow;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.database.port.ILanguageService;
import su.obvaza.telegram.infrastructure.service.HtmlParser;
import su.obvaza.telegram.infrastructure.spel.SpelEvaluator;

@Service
public class TranslateServiceImpl implements ITranslateService {

    @Autowired
    private ILanguageService languageService;

    /**
     * Requests other than SendMessage, EditMessageText and EditMessageMedia match no branch and
     * are left unchanged.
     */
    @Override
    public <T extends Serializable> void translate(PartialBotApiMethod<T> outgoingMessage) {
        // Преобразование тела сообщения
        if (outgoingMessage instanceof SendMessage sendMessage){
            // Link previews are turned off for every text message, whatever its content.
            sendMessage.setDisableWebPagePreview(true);
            // The chat id is a string parsed with Long.valueOf, so a non-numeric id such as a
            // channel username throws NumberFormatException here.
            Client pseudoClient = new Client(Long.valueOf(sendMessage.getChatId()), null, null);
            sendMessage.setText(transmuteText(sendMessage.getText(), pseudoClient));
            // Inline and reply keyboards hold different row types, so each is walked separately.
            // Any other markup, such as a keyboard removal or none at all, is left as is.
            if (sendMessage.getReplyMarkup() instanceof InlineKeyboardMarkup) {
                ((InlineKeyboardMarkup) sendMessage.getReplyMarkup()).getKeyboard().stream()
                        .flatMap(Collection::stream)
                        .forEach(button -> button.setText(transmuteText(button.getText(), pseudoClient)));
            } else if (sendMessage.getReplyMarkup() instanceof ReplyKeyboardMarkup){
                // A KeyboardRow is itself a list of KeyboardButton, so two nested loops reach
                // every label.
                List<KeyboardRow> buttonRows = ((ReplyKeyboardMarkup) sendMessage.getReplyMarkup()).getKeyboard();
                for (KeyboardRow row : buttonRows) {
                    for (KeyboardButton button : row) {
                        button.setText(transmuteText(button.getText(), pseudoClient));
                    }
                }
            }
        } else if (outgoingMessage instanceof EditMessageText editMessageText) {
            editMessageText.setDisableWebPagePreview(true);
            Client pseudoClient = new Client(Long.valueOf(editMessageText.getChatId()), null, null);
            editMessageText.setText(transmuteText(editMessageText.getText(), pseudoClient));
            // The markup of a text edit is always inline, so only that shape is walked here.
            editMessageText.getReplyMarkup().getKeyboard().stream()
                    .flatMap(Collection::stream)
                    .forEach(button -> button.setText(transmuteText(button.getText(), pseudoClient)));
        } else if (outgoingMessage instanceof EditMessageMedia editMessageMedia) {
            Client pseudoClient = new Client(Long.valueOf(editMessageMedia.getChatId()), null, null);
            // The caption lives on the media object, so it is read and written there. An empty or
            // null caption comes back unchanged.
            editMessageMedia.getMedia().setCaption(transmuteText(editMessageMedia.getMedia().getCaption(), pseudoClient));
            // A media edit may carry no keyboard.
            if (editMessageMedia.getReplyMarkup() != null) {
                editMessageMedia.getReplyMarkup().getKeyboard().stream()
                        .flatMap(Collection::stream)
                        .forEach(button -> button.setText(transmuteText(button.getText(), pseudoClient)));
            }
        }
    }

    @Override
    public void translate(SendPhoto sendPhoto) {
        // Same chat-id-only client as the generic path, so photo captions are localized for the
        // same chat context.
        Client pseudoClient = new Client(Long.valueOf(sendPhoto.getChatId()), null, null);
        sendPhoto.setCaption(transmuteText(sendPhoto.getCaption(), pseudoClient));
        if (sendPhoto.getReplyMarkup() instanceof InlineKeyboardMarkup) {
            ((InlineKeyboardMarkup) sendPhoto.getReplyMarkup()).getKeyboard().stream()
                    .flatMap(Collection::stream)
                    .forEach(button -> button.setText(transmuteText(button.getText(), pseudoClient)));
        } else if (sendPhoto.getReplyMarkup() instanceof ReplyKeyboardMarkup){
            List<KeyboardRow> buttonRows = ((ReplyKeyboardMarkup) sendPhoto.getReplyMarkup()).getKeyboard();
            for (KeyboardRow row : buttonRows) {
                for (KeyboardButton button : row) {
                    button.setText(transmuteText(button.getText(), pseudoClient));
                }
            }
        }
    }

    /**
     * The order of steps matters. HTML is parsed first so the language service sees formatted
     * text, then evaluation runs on the translated result, so expressions inside translations are
     * also resolved.
     */
    private String transmuteText(String text, Client client){
        // Null or empty text (for example a button with no label) is returned untouched, skipping
        // the parser, the language service and the evaluator.
        if (StringUtils.isEmpty(text)) return text;

        // Форматируем текст из Html
        String formattedText = HtmlParser.parseHtmlWithNewLines(text);

        // Переводим формаитрованный текст
        String translatedText = languageService.localizeMessage(formattedText, client);

        // Интрпретируем дейзитвие
        return SpelEvaluator.calculate(translatedText, client);
    }
}

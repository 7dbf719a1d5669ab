/*
 * Renders HTML to an image and sends it as a photo with the inherited inline buttons. load draws
 * htmlContent onto a fixed-size canvas, writes it to a temporary file, sends that file to the
 * session's chat and then makes this the session's current screen. The file is deleted once load
 * ends, whether or not it succeeded. setText replaces the whole HTML instead of setting a prompt.
 * Failures while writing or sending surface as UnexpectedException.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import gui.ava.html.image.generator.HtmlImageGenerator;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.swing.JEditorPane;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.exception.UnexpectedException;
import su.obvaza.telegram.infrastructure.telegram.TelegramAccountingBot;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.view.utils.CustomToolKit;

@Slf4j
public class HtmlImageScreen extends TextScreenImpl {
    @Setter
    private String htmlContent = "<html>Error</html>";

    @Override
    public void load() {
        File file = null;
        try {
            // The suffix carries the session id, and createTempFile itself keeps each name unique.
            file = File.createTempFile(UUID.randomUUID().toString(), "Кассовый чек + " + Session.scope().getId());
            // The pane is swapped for one using CustomToolKit before any HTML is loaded into it.
            HtmlImageGenerator imageGenerator = new HtmlImageGenerator() {
                @Override
                protected JEditorPane createJEditorPane() {
                    var pane = super.createJEditorPane();
                    pane.setEditorKit(new CustomToolKit());
                    return pane;
                }
            };
            // The canvas is fixed at 1200 by 2000 whatever the HTML's own size.
            imageGenerator.setSize(new Dimension(1200, 2000));
            imageGenerator.loadHtml(htmlContent);
            imageGenerator.saveAsImage(file);
            InlineKeyboardMarkup replyMarkup = buildButtons();

            TelegramAccountingBot api = TelegramContext.getBean(TelegramAccountingBot.class);
            SendPhoto sendPhoto = SendPhoto.builder()
                    .photo(new InputFile(file))
                    .chatId(String.valueOf(Session.scope().getId()))
                    .replyMarkup(replyMarkup)
                    .build();
            try {
                // Send failures are wrapped and rethrown, so setScreen below runs only after a
                // successful send.
                api.translatedExecute(sendPhoto).getMessageId();
            } catch (TelegramApiException e) {
                throw new UnexpectedException(e);
            }
            Session.scope().setScreen(this);
        } catch (
                IOException e) {
            log.error("Ошибка ввода-вывода при создании временного файла с изображение чека", e);
            throw new UnexpectedException(e);
        } finally {
            if (file != null) {
                // The photo has been sent by now, so the temp file goes at once.
                file.delete();
            }
        }
    }

    @Override
    public void setText(String text) {
        htmlContent = text;
    }

    /**
     * Throws on every call, so replace mode can't be switched off on this screen.
     */
    @Override
    public void offReplaceMod() {
        throw new IllegalArgumentException("В телеграм для рисунков не поддержено редактирование");
    }
}

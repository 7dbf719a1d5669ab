/*
 * Shows the chat's card as one or more generated code images. execute fetches the card and inserts
 * its number into a configured mask. It then gets image files from ImageFileGenerator and wraps
 * each one in a CodesImageScreen, in the generator's order. Only the last screen gets the
 * back-to-start button, and all screens are then loaded in that same order.
 */
package su.obvaza.telegram.infrastructure.command;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.service.ImageFileGenerator;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.CodesImageScreen;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class ShowCardCommand implements TCommand {

    @Autowired private ImageFileGenerator imageGenerator;

    /**
     * This property has no default, so it must be configured. Every "{cardNumber}" in it is
     * replaced with the card number.
     */
    @Value("${card.number.mask}")
    private String cardNumberMask;

    /**
     * Выполнение команды
     *
     * @param params - параметры для выполнения
     */
    @Override
    public void execute(Long chatId, String... params) {
        Card card = UseCaseFactory.fetchCardUseCase().execute(chatId);
        List<File> images = this.imageGenerator.generateCodesFiles(this.format(card.getNumber()));
        LinkedList<CodesImageScreen> imageScreens = new LinkedList<>();
        images.forEach((image) -> {
            CodesImageScreen imageScreen = ViewFactory.resolve(CodesImageScreen.class);
            imageScreen.setImage(image);
            imageScreens.add(imageScreen);
        });

        // If the generator returns no files, getLast throws NoSuchElementException and no screen
        // is loaded.
        imageScreens.getLast().addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        imageScreens.forEach(CodesImageScreen::load);
    }

    private String format(String cardNumber) {
        // A mask "{cardNumber}" with number 123 gives "123". A mask without the placeholder is
        // returned unchanged.
        return cardNumberMask.replaceAll("\\{cardNumber}", cardNumber);
    }
}

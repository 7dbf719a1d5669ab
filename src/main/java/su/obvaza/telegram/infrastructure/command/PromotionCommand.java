/*
 * Lists the promotions that PromotionPort reports as current on an album screen, with a button
 * back to the start command. The promotions are selected by the advertising names that
 * AdvertisingPort returns for this chat, and can be limited to bonus promotions by a parameter.
 * @Primary makes this bean the preferred choice when Spring is asked for a single TCommand by
 * type.
 */
package su.obvaza.telegram.infrastructure.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.PromotionAlbumScreen;
import su.obvaza.telegram.port.output.AdvertisingPort;
import su.obvaza.telegram.port.output.PromotionPort;

@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
@Primary
public class PromotionCommand implements TCommand {

    Collection<Promotion> promotions = new ArrayList<>();

    @Autowired AdvertisingPort advertisingPort;
    @Autowired PromotionPort promotionPort;

    /**
     * Выполнение команды
     *
     * @param params - параметры для выполнения
     */
    @Override
    public void execute(Long chatId, String... params) {
        PromotionAlbumScreen main = ViewFactory.resolve(PromotionAlbumScreen.class);
        // The flag is true only when some parameter exactly equals "bonusPromotion", case
        // included. An empty params array gives false.
        boolean onlyBonusPromotions = Arrays.asList(params).contains("bonusPromotion");

        // The advertising names for this chat are fetched first and passed in, so they decide
        // which promotions appear.
        main.setContent(promotionPort.getActualPromotions(advertisingPort.getNamesActualAdvertising(chatId), onlyBonusPromotions));

        main.addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId) );
        main.load();
    }
}

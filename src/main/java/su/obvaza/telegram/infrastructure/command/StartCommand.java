/*
 * Builds the main menu for a chat. On each run it makes sure a client exists for the chat. A
 * client without a card is sent to registration; otherwise the menu gets one button per feature
 * that passes two checks. The first is the shared feature visibility switch, and the second is a
 * local condition computed once in init from configuration. When pressed, a button resolves its
 * command class from the factory and runs it for the same chat.
 */
package su.obvaza.telegram.infrastructure.command;

import jakarta.annotation.PostConstruct;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.command.visibility.FeatureVisibilityService;
import su.obvaza.telegram.infrastructure.command.visibility.TelegramFeature;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.ITextScreen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.usecase.JoinClientUseCase;

@Service
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Access(Access.AccessLevel.ALL)
public class StartCommand implements TCommand {

    /**
     * Menu candidates. EnumSet iterates in enum declaration order, so with all enabled the buttons
     * appear as PURCHASE, PROMOTION, BONUS_PROMOTION, PROFILE, SHOW_CARD, SHOW_ORDER, REMAINS.
     */
    private static final EnumSet<TelegramFeature> commands = EnumSet.of(TelegramFeature.PROMOTION, TelegramFeature.BONUS_PROMOTION, TelegramFeature.PURCHASE,
            TelegramFeature.SHOW_CARD, TelegramFeature.SHOW_ORDER, TelegramFeature.REMAINS, TelegramFeature.PROFILE);

    /**
     * Button text for each command class; execute gives a class with no entry here an empty
     * string.
     */
    private static final Map<Class<? extends TCommand>, String> commandBtnTxtMap = Map.of(
            PurchaseCommand.class, "history",
            PromotionCommand.class, "promotions",
            BonusPromotionCommand.class, "bonus_promotions",
            ShowCardCommand.class, "show_card",
            ClientInfoCommand.class, "client_data",
            OrderCommand.class, "show_order",
            RemainsCommand.class, "remains"
    );
    @Autowired
    private FeatureVisibilityService featureService;

    @Value("${StartCommand.buttons.client_data.enable:false}")
    private Boolean enableClientDataBtn;

    @Value("${barcode.formats:}")
    private Set<String> barcodeFormats;

    @Value("${su.obvaza.telegram.bot.zolla.api.url:}")
    private String zollaExternalApi;

    /**
     * Extra per-feature conditions taken from configuration; checkCommandIsEnabled treats a
     * feature absent from this map as allowed.
     */
    private Map<TelegramFeature, Boolean> featuresEnabledConditionMap;

    @PostConstruct
    public void init() {
        // An empty or unset API URL turns off both SHOW_ORDER and REMAINS, since the property then
        // keeps its empty default.
        var zollaFeaturesEnabled = StringUtils.isNotEmpty(zollaExternalApi);
        // PROFILE stays off unless the flag is exactly true; Boolean.TRUE.equals also treats a
        // null flag as false.
        featuresEnabledConditionMap = Map.of(
          TelegramFeature.SHOW_CARD, !barcodeFormats.isEmpty(),
            TelegramFeature.SHOW_ORDER, zollaFeaturesEnabled,
            TelegramFeature.REMAINS, zollaFeaturesEnabled,
            TelegramFeature.PROFILE, Boolean.TRUE.equals(enableClientDataBtn)
        );
    }

    @Override
    public void execute(Long chatId, String ...params) {

        JoinClientUseCase joinClientUseCase = UseCaseFactory.joinClientUseCase();
        Client client = joinClientUseCase.execute(chatId);

        // A client without a card is routed to registration, and the return keeps the menu from
        // being shown.
        if (client.getCard() == null) {
            CommandFactory.resolve(RegistractionCommand.class).execute(chatId);
            return;
        }

        ITextScreen mainView = ViewFactory.resolve(TextScreenImpl.class);
        mainView.setText("title_menu");

        // Each lambda captures its own command class and chatId, so a press resolves that command
        // at click time rather than when the menu is built.
        for (Class<? extends TCommand> feature : getEnabledFeatures()) {
            String buttonTxtForCommand = commandBtnTxtMap.getOrDefault(feature, "");
            mainView.addButton(buttonTxtForCommand, () -> CommandFactory.resolve(feature).execute(chatId));
        }

        mainView.offReplaceMod();
        mainView.load();

    }

    /**
     * A parallel stream still keeps encounter order when collected to a list, so the result
     * follows the enum order of commands.
     */
    private List<Class<? extends TCommand>> getEnabledFeatures() {
        return commands.parallelStream()
                .filter(this::checkCommandIsEnabled)
                .map(TelegramFeature::getCommandClass)
                .collect(Collectors.toUnmodifiableList());
    }

    private boolean checkCommandIsEnabled(TelegramFeature feature) {
        // Both checks must pass. SHOW_CARD, for example, needs visibility enabled and at least one
        // barcode format configured.
        return featureService.isEnabled(feature) && featuresEnabledConditionMap.getOrDefault(feature, true);
    }
}

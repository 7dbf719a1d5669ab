/*
 * Shows a registered client's purchase history as a text screen with one button per purchase,
 * oldest first. Each button opens that purchase's HTML cash document on a second screen. execute
 * finds the client, fetches purchases by card number and builds both screens up front, wiring back
 * buttons between them, so only the list screen is loaded at first. Button labels come from a
 * localized SpEL template evaluated against the purchase. When that template is missing or yields
 * nothing, the label falls back to a date, sum, currency and bonus string.
 */
package su.obvaza.telegram.infrastructure.command;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.database.port.ILanguageService;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.telegram.view.HtmlImageScreen;
import su.obvaza.telegram.infrastructure.telegram.view.ITextScreen;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;
import su.obvaza.telegram.usecase.FetchHtmlCashDocumentUseCase;
import su.obvaza.telegram.usecase.FetchShopingHistoryUseCase;
import su.obvaza.telegram.usecase.JoinClientUseCase;

@Slf4j
@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class PurchaseCommand implements TCommand {

    private static final String DEFAULT_CURRENCY = "руб";
    private static final String CURRENCY_TRANSLATE_VAR = "currency_short_name";
    private static final String PURCHASE_TRANSLATE_VAR = "purchase_item";

    /**
     * The service is fetched from TelegramContext when the instance is created, not injected, so
     * that bean must already exist when this command is constructed.
     */
    private final ILanguageService languageService = TelegramContext.getBean(ILanguageService.class);

    @Override
    public void execute(Long chatId, String... params) {
        ITextScreen main = ViewFactory.resolve(TextScreenImpl.class);
        // The image screen is created once before the loop, so every purchase button reuses it and
        // only replaces its text.
        ITextScreen imageScreen = ViewFactory.resolve(HtmlImageScreen.class);

        JoinClientUseCase joinClientUseCase = UseCaseFactory.joinClientUseCase();
        Client client = joinClientUseCase.execute(chatId);
        FetchShopingHistoryUseCase fetchUseCase = UseCaseFactory.fetchShopingHistoryUseCase();
        // client.getCard() is dereferenced here, so the client must have a card. A null or empty
        // card number is passed on as "".
        Collection<Purchase> purchases = fetchUseCase.execute(StringUtils.defaultIfEmpty(client.getCard().getNumber(),""));
        // Null and empty both count as empty here, and then the list shows "list_is_empty" with
        // only the start button.
        if (CollectionUtils.isEmpty(purchases)) {
            main.setText("list_is_empty");
        } else {
            main.setText("info");
            // Only the chat id is set on this client. The same client is passed to localizeMessage
            // for every label and currency lookup.
            Client pseudoClient = new Client(chatId, null, null);
            // Purchases are sorted by date in ascending order. A null date makes the comparator
            // throw.
            for(Purchase purchase : purchases.stream().sorted(Comparator.comparing(Purchase::date)).toList()) {
                String buttonText = getButtonText(purchase, pseudoClient);

                // Each callback captures its own purchase, so a document is fetched only when its
                // button is pressed, not while the list is built.
                main.addButton(buttonText, () -> {
                    FetchHtmlCashDocumentUseCase fetchDocumentUseCase = UseCaseFactory.fetchHtmlCashDocumentUseCase();
                    String html = fetchDocumentUseCase.execute(purchase);
                    imageScreen.setText(html);
                    imageScreen.load();
                });
            }
        }

        main.addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        // back_to_list reloads the same list screen instance, so it keeps the buttons built above.
        imageScreen.addButton("back_to_list", main::load);
        imageScreen.addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));

        main.load();
    }

    /**
     * The purchase is both the root object and the #purchase variable, so a template can reach it
     * either way.
     */
    private String evaluatePurchaseExpression(final Purchase purchase, final String expression) {
        ExpressionParser expressionParser = new SpelExpressionParser();
        Expression spelExpression  = expressionParser.parseExpression(expression);
        EvaluationContext context = new StandardEvaluationContext(purchase);
        context.setVariable("purchase", purchase);
        try {
            // Only EvaluationException is caught. In that case "" is returned, which makes
            // getButtonText use the default label.
            return (String) spelExpression.getValue(context);
        } catch (EvaluationException e) {
            log.warn("Failed to evaluate expression for purchases history. Default value will be used", e);
            return "";
        }
    }

    private String getButtonText(Purchase purchase, Client pseudoClient) {
        String expression = languageService.localizeMessage(PURCHASE_TRANSLATE_VAR, pseudoClient);
        // The template is used only when the localized value is non-empty and differs from the key
        // itself. A result of "purchase_item" is treated as having no template.
        String evaluatedTxt = StringUtils.isNotEmpty(expression) && !PURCHASE_TRANSLATE_VAR.equals(expression) ? (evaluatePurchaseExpression(purchase, expression)) : "";
        if (StringUtils.isNotEmpty(evaluatedTxt)) {
            return evaluatedTxt;
        }
        return buildDefaultButtonText(purchase, pseudoClient);
    }

    private String buildDefaultButtonText(Purchase purchase, Client client) {
        // With cashSum 1500.00, bonusSum 75 and paymentBonusSum 0, the label is "<date> -
        // 1500.00руб (+75 Б)". There is no space before the currency.
        String currency = resolveCurrencyName(client);
        StringBuilder buttonText = new StringBuilder()
                .append(purchase.date())
                .append(" - ").append(purchase.cashSum())
                .append(currency);

        appendBonusInfo(buttonText, purchase);

        return buttonText.toString();
    }

    private String resolveCurrencyName(Client client) {
        String localized = languageService.localizeMessage(CURRENCY_TRANSLATE_VAR, client);
        // A blank result, or one that echoes the key, falls back to DEFAULT_CURRENCY.
        if (!StringUtils.isBlank(localized) && !CURRENCY_TRANSLATE_VAR.equals(localized)) {
            return localized;
        }
        return DEFAULT_CURRENCY;
    }

    private void appendBonusInfo(StringBuilder buttonText, Purchase purchase) {
        buttonText
                .append(" (+").append(purchase.bonusSum());
        // compareTo is used so that 0.00 also counts as zero. A non-zero value such as 200 gives
        // "(+75/-200 Б)". paymentBonusSum must not be null.
        if (BigDecimal.ZERO.compareTo(purchase.paymentBonusSum()) != 0) {
            buttonText.append("/-").append(purchase.paymentBonusSum());
        }
        buttonText.append(" Б)");
    }
}

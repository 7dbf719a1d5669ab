/*
 * Prompts for a city name, checks it against the candidate names returned by the caller's
 * CityNameChecker, and reports the chosen name through CityChoiceListener. load resets the buttons
 * and listeners and registers one input handler. Each reply is matched exactly first, then by
 * case-insensitive substring, and the number of substring matches picks the reply: a no-shops
 * notice, a yes/no confirmation, a too-many notice, or one button per city. Both callbacks must be
 * set through addChoiceListener and addCityNameChecker before the user answers, because the
 * handler calls them without null checks.
 */
package su.obvaza.telegram.infrastructure.zolla.remains.view;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.command.StartCommand;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.CommandFactory;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.view.LineButtons;
import su.obvaza.telegram.infrastructure.telegram.view.TextScreenImpl;

@Component
@Scope("prototype")
@Slf4j
public class InputCityScreen extends TextScreenImpl {

    /**
     * Receives the final city name from an exact match, a city button or the "Да" button.
     */
    private CityChoiceListener cityChoiceListener;
    private CityNameChecker cityNameChecker;
    /**
     * Holds the chat id returned by the last reply this screen sent, and stays null until the
     * handler has sent one.
     */
    private Long chatId;

    @Override
    public void load() {
        buttons.clear();
        clearListeners();
        // Проверяем введённый пользователем город: если магазинов в городе нет - просим ввести другой,
        // если найден один похожий - просим подтвердить, если найдено слишком много - просим уточнить.
        goToInputCity();
    }


    @Override
    public Long getMessageId() {
        return super.getMessageId();
    }

    private void goToInputCity() {
        setText("input_city_name");

        // Clears the buttons again so that choices from an earlier reply do not pile up on this
        // one.
        addUserInputDataListener(inputCity -> {
            log.debug("Got city name from user " + inputCity);
            buttons.clear();
            var outPort = TelegramContext.getBean(TelegramMessageOutPort.class);
            Collection<String> citiesNames = cityNameChecker.apply(inputCity);
            // The exact check is case-sensitive: "москва" against ["Москва"] falls through to the
            // substring filter, which finds the one match and so asks for confirmation.
            if (citiesNames.contains(inputCity)) {
                var cityName = citiesNames.stream().filter(c -> Objects.equals(inputCity.toLowerCase(), c.toLowerCase())).findFirst();
                cityChoiceListener.apply(cityName.orElse(inputCity));
            } else {
                // Example: "Мос" against ["Москва", "Мосальск", "Химки"] keeps two names, which
                // gives two city buttons and a return button.
                List<String> cityNamesLikeInputRaw = citiesNames.stream().filter(c -> c.toLowerCase().contains(inputCity.toLowerCase())).toList();
                SendMessage sendMessage = null;
                if (CollectionUtils.isEmpty(cityNamesLikeInputRaw)) {
                    log.debug("City {} not found", inputCity);
                    sendMessage = noShopsInTheCityMessage();
                } else if (cityNamesLikeInputRaw.size() == 1) {
                    sendMessage = confirmOneCityMessage(cityNamesLikeInputRaw.getFirst());
                } else if (cityNamesLikeInputRaw.size() > 5) {
                    sendMessage = tooManyCitiesMessage();
                } else {
                    cityNamesLikeInputRaw.forEach(c -> addButton(c, () -> cityChoiceListener.apply(c)));
                    // chatId is read when the button is pressed, not when it is added.
                    addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
                    sendMessage = SendMessage.builder()
                      .text("Уточните, в каком городе будем искать товар:")
                      .parseMode("html")
                      .replyMarkup(buildButtons())
                      .chatId(Session.scope().getId())
                      .build();
                }
                // Every branch except the exact match sends exactly one message and stores its
                // chat id here.
                chatId = outPort.sendMessage(sendMessage, 1).waitCompleteExecuted().getChatId();
            }
        });
        super.load();
    }

    /**
     * Offers only the return button along with the notice.
     */
    private SendMessage noShopsInTheCityMessage() {
        addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        return SendMessage.builder()
          .text("no_shops_in_the_city")
          .parseMode("html")
          .chatId(Session.scope().getId())
          .replyMarkup(buildButtons())
          .build();
    }

    private SendMessage confirmOneCityMessage(String cityName) {
        LineButtons controlBtnRow = new LineButtons();
        controlBtnRow.addButton("Да", () -> cityChoiceListener.apply(cityName));
        // "Нет" reruns load, which clears the buttons and listeners and registers a fresh input
        // handler for another attempt.
        controlBtnRow.addButton("Нет", this::load);
        addLineButton(controlBtnRow);
        addButton("return_to_start", () -> CommandFactory.resolve(StartCommand.class).execute(chatId));
        return SendMessage.builder()
          .text("🔎 Ищем в городе " + cityName + ", верно?")
          .parseMode("html")
          .replyMarkup(buildButtons())
          .chatId(Session.scope().getId())
          .build();
    }

    /**
     * Adds no buttons of its own, unlike the other replies.
     */
    private SendMessage tooManyCitiesMessage() {
        return SendMessage.builder()
          .text("too_many_cities_found")
          .parseMode("html")
          .replyMarkup(buildButtons())
          .chatId(Session.scope().getId())
          .build();
    }

    public void addChoiceListener(CityChoiceListener cityChoiceListener) {
        this.cityChoiceListener = cityChoiceListener;
    }

    public void addCityNameChecker(CityNameChecker cityNameChecker) {
        this.cityNameChecker = cityNameChecker;
    }

    @FunctionalInterface
    public interface CityChoiceListener {
        void apply(String cityName);
    }

    @FunctionalInterface
    public interface CityNameChecker {
        Collection<String> apply(String inputCity);
    }

}

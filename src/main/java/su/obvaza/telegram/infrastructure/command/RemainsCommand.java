/*
 * Walks a registered user through a remains lookup: city, then article, then size when needed,
 * then the results. Each step resolves a screen and registers a listener. The listener records its
 * value into the one RemainRequest builder held by the instance and opens the next step. The
 * request is therefore filled in across callbacks and built only in showRemains. execute just
 * starts the chain at the city step, and the prototype scope gives each run its own builder.
 */
package su.obvaza.telegram.infrastructure.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.command.security.Access;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;
import su.obvaza.telegram.infrastructure.zolla.remains.ZollaRemainService;
import su.obvaza.telegram.infrastructure.zolla.remains.domain.RemainInfo;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainRequest;
import su.obvaza.telegram.infrastructure.zolla.remains.rest.RemainResponse;
import su.obvaza.telegram.infrastructure.zolla.remains.view.InputArticulScreen;
import su.obvaza.telegram.infrastructure.zolla.remains.view.InputCityScreen;
import su.obvaza.telegram.infrastructure.zolla.remains.view.RemainInfoScreen;
import su.obvaza.telegram.infrastructure.zolla.remains.view.SelectSizeScreen;
import su.obvaza.telegram.infrastructure.zolla.remains.view.ShowRemainScreen;

/** Команда для проверки остатков */
@Service
@Scope("prototype")
@Access(Access.AccessLevel.REGISTERED)
public class RemainsCommand implements TCommand {

  /**
   * These size values mean the article offers no choice of size. They are compared against the
   * size in lower case.
   */
  private static final String ONE_SIZE = "one_size";
  private static final String NO_SIZE = "no_size";

  /**
   * Shared by every listener callback. A value set in an earlier step stays for later steps, and
   * repeating a step overwrites its field.
   */
  private final RemainRequest.RemainRequestBuilder requestBuilder = RemainRequest.builder();

  @Autowired
  private ZollaRemainService zollaRemainService;

  /**
   * Выполнение команды
   *
   * @param chatId ID чата
   * @param params - параметры для выполнения
   */
  @Override
  public void execute(Long chatId, String... params) {
    this.goToInputCity();
  }

  private void goToInputCity() {
    InputCityScreen inputCityScreen = ViewFactory.resolve(InputCityScreen.class);
    inputCityScreen.addChoiceListener(
            (chosenCity) -> {
              // A null or empty choice records nothing and does not open the article step.
              if (StringUtils.isNotEmpty(chosenCity)) {
                this.requestBuilder.cityName(chosenCity);
                this.goToInputArticul();
              }
            });
    // The checker ignores its argument and returns the service's full list of city names.
    inputCityScreen.addCityNameChecker((s) -> this.zollaRemainService.getCitiesNames());
    inputCityScreen.load();
  }

  private void goToInputArticul() {
    InputArticulScreen main = ViewFactory.resolve(InputArticulScreen.class);
    main.addInputListener(this::goToRemainInfoScreen);
    main.load();
  }

  private void goToRemainInfoScreen(String articul) {
    RemainInfo remainInfo = this.zollaRemainService.getRemainInfoByArticle(articul);
    // The article is recorded only when the found listener fires, not when info is fetched. The
    // listener reuses this remainInfo to read the sizes.
    RemainInfoScreen main = ViewFactory.resolve(RemainInfoScreen.class, remainInfo);
    main.addRemainFoundListener(
            (found) -> {
              this.requestBuilder.article(articul);
              String[] sizes = remainInfo.sizes();
              // Sizes ["ONE_SIZE"] lower-case to "one_size", so the size screen is skipped and the
              // original "ONE_SIZE" is stored. Sizes ["S", "M"], or a single "M", open the size
              // screen instead.
              if (sizes.length == 1 && List.of(ONE_SIZE, NO_SIZE).contains(sizes[0].toLowerCase())) {
                this.requestBuilder.size(sizes[0]);
                this.showRemains();
              } else {
                this.goToChoiceSizeScreen(sizes);
              }
            });
    main.load();
  }

  private void goToChoiceSizeScreen(String[] sizes) {
    // The cast to Object passes the array as one varargs argument instead of spreading its
    // elements.
    SelectSizeScreen sizeScreen = ViewFactory.resolve(SelectSizeScreen.class, (Object) sizes);
    sizeScreen.addChoiceSizeListener(
            (chosenSize) -> {
              this.requestBuilder.size(chosenSize);
              this.showRemains();
            });
    sizeScreen.load();
  }

  private void showRemains() {
    Set<RemainResponse> remains = this.zollaRemainService.getRemains(this.requestBuilder.build());
    // The set is copied into a list for the screen in the set's iteration order.
    ShowRemainScreen screen = ViewFactory.resolve(ShowRemainScreen.class, new ArrayList<>(remains));
    screen.load();
  }
}

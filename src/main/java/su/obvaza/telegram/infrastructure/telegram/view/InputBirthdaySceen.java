/*
 * Asks for a birth date in three prompts, year then month then day, and hands the result to a
 * single ChoiceDateListener. Each prompt clears the previous buttons and listeners, registers a
 * parser for the next typed answer and reloads; year and month reach later steps through closures.
 * Bad input throws BirthDayValidationException, and a future date restarts the prompts at the
 * year. Skipping, or a DISABLE toggle, delivers an empty Optional. addChoiceListener must be
 * called before load, because every exit path calls the listener.
 */
package su.obvaza.telegram.infrastructure.telegram.view;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Year;
import java.util.Optional;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.exception.BirthDayValidationException;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.infrastructure.telegram.session.Session;
import su.obvaza.telegram.infrastructure.telegram.session.ViewFactory;

@Component
@Scope("prototype")
public class InputBirthdaySceen extends TextScreenImpl {
    @Setter
    @Value("${su.obvaza.telegram.bot.registration.card.birthday.fill:REQUIRED}")
    private FillFieldToggle birthdayToggle;

    /**
     * Minimum age in years. The default 0 never triggers the warning: future dates are already
     * rejected, and a date plus zero years is not after today.
     */
    @Value("${client.age.restrict:0}")
    private Integer clientAgeRestrict;

    private ChoiceDateListener choiceDateListener;

    @Override
    public void load() {
        goToChoiceYearOfBirth();
    }

    private void goToChoiceYearOfBirth() {
        // With birthday input disabled, the screen ends at once and shows no prompt.
        if(birthdayToggle == FillFieldToggle.DISABLE) {
            choiceDateListener.apply(Optional.empty());
        } else {
            buttons.clear();
            clearListeners();

            setText("input_year_of_birth");
            if(birthdayToggle == FillFieldToggle.OPTIONAL) {
                addButton("skip", () -> {
                    choiceDateListener.apply(Optional.empty());
                });
            }
            addUserInputDataListener((inputData) -> {
                try {
                    int year = Integer.parseInt(inputData);
                    // Years from 1900 through the current year pass. 1899 or next year fail, and
                    // text such as 'abc' fails through the NumberFormatException branch.
                    if(year < 1900 || year > Year.now().getValue()) {
                        throw new BirthDayValidationException("error_input_birthday");
                    }
                    goToChoiceMonthOfBirth(year);
                } catch (NumberFormatException e) {
                    throw new BirthDayValidationException("error_input_birthday");
                }
            });
            super.load();
        }
    }

    private void goToChoiceMonthOfBirth(int year) {
        buttons.clear();
        clearListeners();

        setText("input_month_of_birth");
        if(birthdayToggle == FillFieldToggle.OPTIONAL) {
            addButton("skip", () -> {
                choiceDateListener.apply(Optional.empty());
            });
        }
        addUserInputDataListener((inputData) -> {
            try {
                int month = Integer.parseInt(inputData);
                // Only 1 to 12 passes; '13' throws the same validation error.
                if(month < 1 || month > 12) {
                    throw new BirthDayValidationException("error_input_birthday");
                }
                goToChoiceDayOfBirth(year, month);
            } catch (NumberFormatException e) {
                throw new BirthDayValidationException("error_input_birthday");
            }
        });
        super.load();
    }

    private void goToChoiceDayOfBirth(final int year, final int month) {
        buttons.clear();
        clearListeners();

        setText("input_day_of_birth");
        if(birthdayToggle == FillFieldToggle.OPTIONAL) {
            addButton("skip", () -> {
                choiceDateListener.apply(Optional.empty());
            });
        }
        addUserInputDataListener((inputData) -> {
            try {
                int day = Integer.parseInt(inputData);
                // LocalDate.of checks the day against the month and year. Day 31 in month 4, or
                // day 29 in February of a non-leap year, throws DateTimeException.
                LocalDate date = LocalDate.of(year, month, day);
                // A future date gets a plain message, and the whole input restarts from the year
                // instead of throwing.
                if(date.isAfter(LocalDate.now())) {
                    var outPort = TelegramContext.getBean(TelegramMessageOutPort.class);
                    var sendMessage = SendMessage.builder()
                        .text("error_input_birthday")
                            .chatId(Session.scope().getId())
                            .parseMode("html")
                            .build();
                    outPort.sendMessage(sendMessage, 1).waitCompleteExecuted();
                    goToChoiceYearOfBirth();
                } else {
                    // Example with a restriction of 18: a user born 16 years ago gives a date two
                    // years ahead, so the warning is shown and the session marked dirty. The date
                    // is passed on in either case.
                    if(date.plusYears(clientAgeRestrict.longValue()).isAfter(LocalDate.now())) {
                        var warningIllegalAgeMessage = ViewFactory.<TextScreenImpl>resolve(TextScreenImpl.class);
                        warningIllegalAgeMessage.setText("warning_illegal_age_message");
                        warningIllegalAgeMessage.load();
                        Session.scope().markAsDirty();
                    }
                    choiceDateListener.apply(Optional.of(date));
                }
            } catch (DateTimeException | NumberFormatException e) {
                throw new BirthDayValidationException("error_input_birthday");
            }
        });
        super.load();
    }

    public void addChoiceListener(ChoiceDateListener choiceDateListener) {
        this.choiceDateListener = choiceDateListener;
    }

    @FunctionalInterface
    public interface ChoiceDateListener {
        void apply(Optional<LocalDate> date);
    }
}

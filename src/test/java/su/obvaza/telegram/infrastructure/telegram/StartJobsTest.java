/*
 * Covers a chat's first contact with the bot: /start for a new chat, registration by a shared
 * contact and the main menu with its buttons. It also covers the command list sent to Telegram
 * after registration, an unknown command, and a button press after the session lost its screen.
 */
package su.obvaza.telegram.infrastructure.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import su.obvaza.telegram.BotTestSupport;
import su.obvaza.telegram.infrastructure.telegram.session.Session;

class StartJobsTest extends BotTestSupport {

    @Test
    void newUserIsAskedForThePhoneAndRegisteredUserGetsTheMenu() {
        ObjectNode ask = say(2001, "/start", text("licence"));
        // A new chat is offered a button that requests the contact, since the phone is what
        // registration needs.
        assertTrue(ask.path("buttons").toString().contains("request_contact"), ask.toString());

        long mark = mark(2001);
        // The phone is shared with spaces and a dash, and registration still succeeds.
        TELEGRAM.shareContact(2001, "+7 900 123-45-67");
        ObjectNode menu = awaitText(2001, mark, "Главное меню");
        // The menu text carries the balance, 1520.5 here, as the failure message says it comes
        // from bonus accounting.
        assertTrue(menu.path("text").asText().contains("1520.5"), "balance from bonus accounting: " + menu);
        assertEquals(List.of(text("history"), text("promotions"), text("bonus_promotions"), text("show_card"),
                text("show_order"), text("remains")), buttons(menu));

        // A second /start from a registered chat goes straight to the main menu.
        say(2001, "/start", "Главное меню");
    }

    @Test
    void menuCommandsAreSetAfterRegistrationWithTelegram() {
        // Calls that are not tied to a chat are recorded under chat 0; their current count is the
        // mark, so only later calls are searched.
        long mark = TELEGRAM.sentTo(0, 0).size();
        bot.afterRegistration(null);
        ObjectNode commands = awaitSent(0, mark, s -> s.stream().anyMatch(m -> m.path("method").asText().equals("setMyCommands")))
                .stream().filter(m -> m.path("method").asText().equals("setMyCommands")).findFirst().orElseThrow();
        // Exactly five menu commands are set, /purchase among them.
        assertEquals(5, commands.path("commands").size(), commands.toString());
        assertTrue(commands.path("commands").toString().contains("/purchase"), commands.toString());
    }

    @Test
    void unknownCommandAndExpiredSessionAreAnswered() {
        say(2002, "/nonsense", text("null_command"));
        // a press on a button of a screen that the expired session no longer holds
        register(2003, "+79003334455");
        // The button's callback data is taken while the screen still exists, so it can be pressed
        // after the screen is gone.
        String startButton = TELEGRAM.buttonData(2003, text("history"));
        // Clearing the screen between capture and release makes the session lose the screen that
        // the old button belonged to.
        Session.capture(2003L);
        Session.scope().setScreen(null);
        Session.release();
        long mark = mark(2003);
        TELEGRAM.press(2003, startButton);
        // The stale press is answered with the session-aborted text and then the main menu again.
        awaitText(2003, mark, text("session_aborted"));
        awaitText(2003, mark, "Главное меню");
    }
}

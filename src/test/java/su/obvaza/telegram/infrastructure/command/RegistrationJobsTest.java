/*
 * Drives the bot's phone-sharing registration end to end through the test harness. A known phone
 * links a card and stores personal data, and unknown or unusable phones draw distinct refusals.
 * The welcome bonus is posted at most once per card, and an unknown phone can get a new card after
 * a question dialogue. Blocking the bot removes the client. Tests that check the daily statistics
 * read the count before acting and compare against that, so they hold whatever earlier tests
 * already counted.
 */
package su.obvaza.telegram.infrastructure.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import su.obvaza.telegram.BotTestSupport;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.infrastructure.database.repository.DailyUserStatisticsRepository;
import su.obvaza.telegram.infrastructure.external.AccountingPortImpl;
import su.obvaza.telegram.infrastructure.database.entity.DailyUserStatistics;
import su.obvaza.telegram.port.output.ClientOutputPort;

class RegistrationJobsTest extends BotTestSupport {

    @Autowired
    private ClientOutputPort clients;
    @Autowired
    private AccountingPortImpl accounting;
    @Autowired
    private DailyUserStatisticsRepository statistics;

    /**
     * Looks up today's statistics row by the epoch day of the current date. If no row exists yet,
     * an entity built from zeros stands in, so a baseline taken before the first registration of
     * the day still makes the later "+1" comparison work.
     */
    private DailyUserStatistics today() {
        return statistics.findById(LocalDate.now().toEpochDay()).orElse(new DailyUserStatistics(0L, 0, 0));
    }

    @Test
    void clientOfTheCashServerIsRegisteredWithCardAndCounted() {
        // The baseline must be taken before registering; comparing with a fixed number would break
        // as soon as another test registers on the same day.
        int subscribed = today().getSubscribed();
        register(3001, "+79001234567");

        // The card number and the personal data asserted below are the ones tied to this phone, so
        // the registration both linked the card and copied the data onto the client.
        assertEquals("2000000000017", clients.getClientById(3001L).getCard().getNumber());
        ClientPersonalData data = clients.getClientPersonalData(3001L);
        assertEquals("Иван", data.getFirstName());
        assertEquals(LocalDate.of(1985, 4, 12), data.getBirthDay());
        assertEquals(subscribed + 1, today().getSubscribed());
    }

    @Test
    void unknownPhoneAndInactiveOrBlockedCardsAreRefused() {
        // Each case opens with /start and then shares a phone. The three phones draw three
        // different replies: no card for the phone, an inactive card, and the generic error text.
        say(3002, "/start", text("licence"));
        long mark = mark(3002);
        TELEGRAM.shareContact(3002, "+79990000000");
        awaitText(3002, mark, text("client_does_not_have_card"));

        say(3003, "/start", text("licence"));
        mark = mark(3003);
        TELEGRAM.shareContact(3003, "+79007654321");
        awaitText(3003, mark, text("card_not_active"));

        say(3008, "/start", text("licence"));
        mark = mark(3008);
        TELEGRAM.shareContact(3008, "+79005555555");
        awaitText(3008, mark, text("unknown_exception"));
        // The refused chat still exists as a client, since this call does not fail, but no card
        // was attached to it.
        assertTrue(clients.getClientById(3003L).getCard() == null);
    }

    @Test
    void welcomeBonusIsPostedOnceAndSubscriptionStored() {
        // The bonus switch is set on the bean by reflection, and the finally block turns it back
        // off so later tests sharing the context are not affected.
        ReflectionTestUtils.setField(accounting, "welcomeBonusEnabled", true);
        try {
            long balance = accounting.getCardByNumber("2000000000031").getBalance();
            // The subscribe setting applies only inside the block, and the stored subscription
            // flag of 1 asserted after the block comes from it.
            withSettings(Map.of("su.obvaza.telegram.bot.registration.withsubscribe", "true"), () -> {
                long mark = mark(3004);
                register(3004, "+79003334455");
                awaitText(3004, mark, text("welcome_bonuses_amount"));
            });
            // Exactly 1000 was added to the card's balance by the first registration.
            assertEquals(balance + 1000, accounting.getCardByNumber("2000000000031").getBalance());
            assertEquals(1, clients.getClientPersonalData(3004L).getSubscriptionAdj());

            // A second chat registers the same phone, so it reaches the same card. The fixed pause
            // gives any bonus message time to arrive before its absence is checked, and the
            // balance must still be the first value plus 1000.
            long mark = mark(3005);
            register(3005, "+79003334455");
            sleep(500);
            assertFalse(TELEGRAM.sentTo(3005, mark).toString().contains(text("welcome_bonuses_amount")));
            assertEquals(balance + 1000, accounting.getCardByNumber("2000000000031").getBalance());
            // accounting answers 404 for a card it doesn't hold: no bonus was posted
            assertFalse(accounting.addWelcomeBonus("2009999999999", 3005L));
        } finally {
            ReflectionTestUtils.setField(accounting, "welcomeBonusEnabled", false);
        }
    }

    @Test
    void unknownPhoneGetsANewCardAfterNamesBirthdayAndGender() {
        // Card creation for unknown phones is enabled and the age limit is set to 18, both only
        // for the length of the dialogue.
        withSettings(Map.of("su.obvaza.telegram.bot.registration.card.enable", "true", "client.age.restrict", "18"), () -> {
            say(3006, "/start", text("licence"));
            long mark = mark(3006);
            TELEGRAM.shareContact(3006, "+79004445566");
            awaitText(3006, mark, text("hello_promt"));
            press(3006, text("registration"), text("input_firstname"));
            // A name with a digit is refused, and the next valid input is taken as the first name.
            say(3006, "1van", text("incorrect_firstname"));
            say(3006, "Анна", text("input_middlename"));
            press(3006, text("skip"), text("input_lastname"));
            say(3006, "Новикова", text("input_year_of_birth"));
            // Non-numeric years and month 13 are refused. A full date in the current year is
            // refused after the day step, and the dialogue returns to the year question.
            say(3006, "abc", text("error_input_birthday"));
            say(3006, String.valueOf(LocalDate.now().getYear()), text("input_month_of_birth"));
            say(3006, "13", text("error_input_birthday"));
            say(3006, "12", text("input_day_of_birth"));
            say(3006, "31", text("input_year_of_birth"));
            say(3006, "2010", text("input_month_of_birth"));
            say(3006, "6", text("input_day_of_birth"));
            // The raw send plus two awaits from one mark is needed because this input draws two
            // replies: the age warning from the 18-year limit, then the gender choice.
            mark = mark(3006);
            TELEGRAM.sendText(3006, "15");
            awaitText(3006, mark, text("warning_illegal_age_message"));
            awaitText(3006, mark, text("choice_gender"));
            press(3006, text("woman"), "Главное меню");
        });
        // The new client got a card and kept the first name and last name typed in. The skipped
        // middle name did not stop the dialogue.
        assertNotNull(clients.getClientById(3006L).getCard());
        ClientPersonalData data = clients.getClientPersonalData(3006L);
        assertEquals("Анна", data.getFirstName());
        assertEquals("Новикова", data.getLastName());
        assertEquals(LocalDate.of(2010, 6, 15), data.getBirthDay());
    }

    @Test
    void blockingTheBotRemovesTheClientAndCountsIt() {
        // This chat registers a phone already used by another chat in this class.
        register(3007, "+79001234567");
        int unsubscribed = today().getUnsubscribed();
        TELEGRAM.block(3007);
        // Removal happens asynchronously after the block, so it is polled for up to ten seconds.
        await(() -> !clients.isExistClientWithId(3007L), 10_000, "the client is removed");
        // The unsubscription is counted after the removal, on the update's own thread.
        await(() -> today().getUnsubscribed() == unsubscribed + 1, 10_000, "the unsubscription is counted");
    }
}

/*
 * End-to-end tests for the profile. They drive the chat, then check the local store through
 * ClientOutputPort and the cash server's copy, fetched by phone, through ClientInputPort. Sending
 * to the cash server happens after the chat answers, so remote checks and queue checks poll for up
 * to 25 seconds.
 */
package su.obvaza.telegram.infrastructure.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.telegram.BotTestSupport;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.Gender;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.database.entity.MessageQueue;
import su.obvaza.telegram.infrastructure.database.repository.MessageQueueRepository;
import su.obvaza.telegram.port.input.ClientInputPort;
import su.obvaza.telegram.port.output.ClientOutputPort;

class ProfileJobsTest extends BotTestSupport {
    /**
     * The same phone that chat 4001 registers with, used to read the client back from the cash
     * server.
     */
    private static final PhoneNumber PHONE = new PhoneNumber("+79006667788");

    @Autowired
    private ClientOutputPort clients;
    @Autowired
    private ClientInputPort cashServer;
    @Autowired
    private MessageQueueRepository queue;

    @Test
    void profileIsEditedAndSynchronisedToTheCashServer() {
        register(4001, "+79006667788");
        // The expected full name is the one the services stub holds for this phone.
        say(4001, "/profile", "Соколов Алексей Игоревич");

        press(4001, text("set_lastname"), text("input_lastname"));
        // After the change the profile shows the new last name with the first and middle names
        // unchanged.
        say(4001, "Смирнов", "Смирнов Алексей Игоревич");

        press(4001, text("set_email"), text("input_email"));
        // A malformed address is refused with email_incorrect, and nothing is stored: the email
        // stays null.
        say(4001, "not-an-address", text("email_incorrect"));
        assertNull(clients.getClientPersonalData(4001L).getEmail());
        say(4001, "a.sokolov@example.ru", "a.sokolov@example.ru");

        // The birthday is asked for in three steps. A month and day given without leading zeros
        // come back in ISO form.
        press(4001, text("set_birthday"), text("input_year_of_birth"));
        say(4001, "1990", text("input_month_of_birth"));
        say(4001, "3", text("input_day_of_birth"));
        say(4001, "8", "1990-03-08");

        press(4001, text("set_gender"), text("input_gender"));
        // After the gender is chosen the profile is shown again; the last name is enough to
        // recognise it.
        press(4001, text("woman"), "Смирнов");
        assertEquals(Gender.WOMAN, clients.getClientPersonalData(4001L).getGender());

        // Polls until all four edits (last name, email, birthday, gender) are visible in the cash
        // server's copy of the client.
        await(() -> {
            ClientPersonalData remote = cashServer.findInfoClientByPhoneNumber(PHONE);
            return "Смирнов".equals(remote.getLastName()) && remote.getEmail() != null
                    && LocalDate.of(1990, 3, 8).equals(remote.getBirthDay()) && remote.getGender() == Gender.WOMAN;
        }, 25_000, "the cash server's client shows the edits");
        // The queue entry is keyed by chat id and must be gone once the update has been sent.
        await(() -> queue.findById(4001L).isEmpty(), 25_000, "the queue entry is removed once sent");
    }

    @Test
    void receiptConsentsAndSubscriptionAreToggled() {
        register(4003, "+79008889900");
        say(4003, "/profile", text("client_edit_prompt"));
        // Each consent button is answered with the opposite offer. After these presses,
        // always-print is on and send-by-phone is off, as the next asserts check.
        press(4003, text("method_receiving_cashdocument"), text("agree_always_print_cashdocument"));
        press(4003, text("agree_always_print_cashdocument"), text("refuse_always_print_cashdocument"));
        press(4003, text("consent_to_send_cashdocument_by_phone"), text("agree_to_send_cashdocument_by_phone"));
        ClientPersonalData stored = clients.getClientPersonalData(4003L);
        assertTrue(stored.getConsentToAlwaysPrintCashDocument());
        assertFalse(stored.getConsentToSendCashDocumentByPhone());

        say(4003, "/profile", text("client_edit_prompt"));
        press(4003, text("subscribe_promotion_button"), text("subscribe_promotion_message"));
        // The mark is taken before submitting, so the main menu that follows the confirmation is
        // looked for only among newer messages.
        long mark = mark(4003);
        press(4003, text("subscribe_promotion_submit_button"), text("subscribed_post_message"));
        awaitText(4003, mark, "Главное меню");
        // The subscription is stored as 1 when subscribed and 0 after unsubscribing.
        assertEquals(1, clients.getClientPersonalData(4003L).getSubscriptionAdj());
        say(4003, "/profile", text("client_edit_prompt"));
        press(4003, text("unsubscribe_promotion_button"), text("unsubscribe_promotion_message"));
        press(4003, text("unsubscribe_promotion_submit_button"), text("unsubscribed_post_message"));
        assertEquals(0, clients.getClientPersonalData(4003L).getSubscriptionAdj());

        PhoneNumber phone = new PhoneNumber("+79008889900");
        // The client is fetched from the cash server once for each of the three conditions on
        // every poll.
        await(() -> cashServer.findInfoClientByPhoneNumber(phone).getConsentToAlwaysPrintCashDocument()
                && !cashServer.findInfoClientByPhoneNumber(phone).getConsentToSendCashDocumentByPhone()
                && cashServer.findInfoClientByPhoneNumber(phone).getSubscriptionAdj() == 0,
                25_000, "the consents and the subscription reach the cash server");
    }

    @Test
    void updatesForUnknownOrAmbiguousPhonesLeaveTheQueue() {
        // Clients, personal data and queue entries are saved straight through the ports and
        // repository, without the chat. The two phones are ones the test expects the cash server
        // to answer with 404 and 422.
        for (long id : new long[]{4101, 4102}) {
            String phone = id == 4101 ? "+79990001122" : "+79005555555";
            clients.save(new Client(id, new PhoneNumber(phone), null));
            ClientPersonalData update = ClientPersonalData.builder().id(id).lastName("Иванов").build();
            clients.saveClientPersonalData(update);
            queue.save(new MessageQueue(id, update));
        }
        // Both entries must leave the queue even though neither update reaches a known client.
        await(() -> queue.findById(4101L).isEmpty() && queue.findById(4102L).isEmpty(),
                25_000, "404 and 422 answers remove the queued updates");
    }
}

/*
 * Checks the promotion storage, advertising, scheduled mailing, statistics and licence endpoints
 * over HTTP. It also runs the database change units against scratch Mongo databases. Promotions
 * are stored with storePromotion and given advertising settings with advertise; their effect is
 * then read back over REST or seen in what the simulated chats receive. Time-driven features are
 * scheduled a few seconds ahead and confirmed by polling with await. Counts are read before
 * changes so assertions hold regardless of what other tests stored.
 */
package su.obvaza.telegram.infrastructure.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.awt.Color;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import su.obvaza.telegram.BotTestSupport;
import su.obvaza.telegram.infrastructure.database.migration.changelog.ChangeUnit001MigratePromoToAdvertising;
import su.obvaza.telegram.infrastructure.database.migration.changelog.ChangeUnit002RecreateAdvertisingCollection;
import su.obvaza.telegram.infrastructure.database.migration.changelog.ChangeUnit003MigratePromoWithBonusFeature;
import su.obvaza.telegram.infrastructure.database.repository.PromotionRepository;

class StorageRestJobsTest extends BotTestSupport {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private PromotionRepository promotions;

    /**
     * Every JSON endpoint is read as a string and parsed, so tests can walk fields with path and
     * findValues.
     */
    private JsonNode get(String path) throws Exception {
        return JSON.readTree(rest.getForObject(path, String.class));
    }

    /**
     * Nanoseconds are dropped so the time is sent in second-precision ISO local form, with no
     * offset.
     */
    private static String at(LocalDateTime time) {
        return time.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    @Test
    void promotionsAreStoredListedServedAndDeleted() throws Exception {
        // The count is a baseline; other tests may already have stored promotions.
        long count = get("/bot/listPromotions/count").asLong();
        byte[] image = png(Color.MAGENTA);
        // Storing the same name twice replaces the first entry. The count grows by one only, and
        // the image served later is the second one.
        storePromotion("Осенняя", "Осенние скидки", false, png(Color.YELLOW));
        assertEquals("OK", storePromotion("Осенняя", "Осенние скидки до 30%", false, image).getBody());
        assertEquals(count + 1, get("/bot/listPromotions/count").asLong());

        ResponseEntity<byte[]> served = rest.getForEntity("/bot/uploadPromotion?name=Осенняя", byte[].class);
        assertEquals(MediaType.IMAGE_PNG, served.getHeaders().getContentType());
        assertArrayEquals(image, served.getBody());
        assertEquals("image/png", get("/bot/getSourceImage?name=Осенняя").path("mediaType").asText());

        JsonNode list = get("/bot/listPromotions?limit=100&offset=0");
        assertTrue(list.toString().contains("Осенние скидки до 30%"), list.toString());
        // The list leaves images null unless imageIsNeed is set, and a limit of 1 returns exactly
        // one entry.
        assertTrue(list.findValues("image").stream().allMatch(JsonNode::isNull), list.toString());
        assertEquals(1, get("/bot/listPromotions?limit=1&offset=0&imageIsNeed=true").size());

        advertise("Осенняя", "NO_ADVERTISING", false, Map.of());
        assertEquals("NO_ADVERTISING", get("/bot/advertising?name=Осенняя").path("type").asText());
        // Deleting a promotion also removes its advertising, which then reads as JSON null.
        rest.delete("/bot/delete?name=Осенняя");
        assertEquals(count, get("/bot/listPromotions/count").asLong());
        assertTrue(get("/bot/advertising?name=Осенняя").isNull());
        // exchange is used instead of delete because delete returns no status. A second delete and
        // a download of a missing name both answer 500.
        assertEquals(500, rest.exchange("/bot/delete?name=Осенняя", HttpMethod.DELETE, null, String.class).getStatusCode().value());
        assertEquals(500, rest.getForEntity("/bot/uploadPromotion?name=Нет такой", String.class).getStatusCode().value());
    }

    @Test
    void periodAndSelectedDaysAdvertisingTurnOnAndOff() throws Exception {
        register(8003, "+79033334455");
        storePromotion("Ночная", "Ночные скидки", false, png(Color.DARK_GRAY));
        LocalDateTime now = LocalDateTime.now();
        // The period starts two seconds ahead and ends five seconds ahead. The promotion is
        // deleted when it completes, and the last argument targets the registered phone's digits.
        advertise("Ночная", "PERIOD_ACTIVE", false, Map.of("startTime", at(now.plusSeconds(2)), "endTime", at(now.plusSeconds(5)),
                "deletePromoAfterComplete", "true"), "9033334455");
        // The start is seen by asking the chat for promotions until the description appears. The
        // deletion is seen in the repository.
        await(() -> promotionShownTo(8003, "Ночные скидки"), 20_000, "the period starts");
        await(() -> !promotions.existsById("Ночная"), 20_000, "the promotion is deleted after the period");

        storePromotion("Выходные", "Скидки выходного дня", false, png(Color.GRAY));
        // A six-field cron that fires every two seconds turns the advertising on soon after it is
        // saved.
        advertise("Выходные", "SELECT_DAYS", false, Map.of("cron", "*/2 * * * * *"), "9033334455");
        // The await condition cannot throw checked exceptions, so the read failure is rethrown
        // unchecked.
        await(() -> {
            try {
                return get("/bot/advertising?name=Выходные").path("active").asBoolean();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20_000, "selected days turn the advertising on");
        MultiValueMap<String, String> bad = new LinkedMultiValueMap<>();
        bad.add("promotionName", "Выходные");
        bad.add("type", "SELECT_DAYS");
        bad.add("active", "true");
        bad.add("cron", "каждый день");
        // A cron that does not parse is refused with 500, while a valid weekday cron is accepted
        // with 200.
        assertEquals(500, rest.postForEntity("/bot/advertising", bad, String.class).getStatusCode().value());
        bad.set("cron", "0 0 9 * * MON-FRI");
        assertEquals(200, rest.postForEntity("/bot/advertising", bad, String.class).getStatusCode().value());
        rest.delete("/bot/delete?name=Выходные");
    }

    /**
     * Each call sends /promotion and waits until either an image message or the not-found text
     * arrives. It then reports whether any message since the mark carries the description, so
     * await can repeat it until the period starts.
     */
    private boolean promotionShownTo(long chatId, String description) {
        long mark = mark(chatId);
        TELEGRAM.sendText(chatId, "/promotion");
        return awaitSent(chatId, mark, s -> s.stream().anyMatch(m -> m.has("image")
                || m.path("text").asText().equals(text("promotions_not_found"))))
                .stream().anyMatch(m -> description.equals(m.path("text").asText()));
    }

    @Test
    void mailingsFireAsPushTasksFilteredByGender() throws Exception {
        register(8001, "+79033334455");
        register(8002, "+79044445566");
        say(8005, "/start", text("licence"));
        storePromotion("Для неё", "Подарки к 8 марта", false, png(Color.PINK));
        long markHer = mark(8002);
        long markHim = mark(8001);

        // Scheduled two seconds ahead with a FEMALE filter. The second registered chat is expected
        // to receive it and the first is not.
        Map<String, Object> mail = Map.of("promotion", "Для неё",
                "startTime", at(LocalDateTime.now().plusSeconds(2)), "gender", "FEMALE");
        // The saved mail is echoed back with a generated text id and the gender it was saved with.
        JsonNode saved = JSON.readTree(rest.postForObject("/bot/scheduleMail", mail, String.class));
        assertTrue(saved.path("id").isTextual(), saved.toString());
        assertEquals("FEMALE", saved.path("gender").asText());
        awaitSent(8002, markHer, s -> s.stream().anyMatch(m -> "Подарки к 8 марта".equals(m.path("text").asText())));
        assertFalse(TELEGRAM.sentTo(8001, markHim).toString().contains("Подарки к 8 марта"));

        // A repeating mail to one phone every two seconds, ending in five minutes; two deliveries
        // since the mark prove it repeats.
        Map<String, Object> cron = Map.of("promotion", "Для неё", "targetPhones", new String[]{"+79044445566"},
                "cron", "*/2 * * * * *", "endTime", at(LocalDateTime.now().plusMinutes(5)));
        String cronId = JSON.readTree(rest.postForObject("/bot/scheduleMail", cron, String.class)).path("id").asText();
        long mark = mark(8002);
        awaitSent(8002, mark, s -> s.stream().filter(m -> "Подарки к 8 марта".equals(m.path("text").asText())).count() >= 2);

        JsonNode mails = get("/bot/scheduleMail?offset=0&limit=50");
        assertTrue(mails.findValuesAsText("id").contains(cronId), mails.toString());
        assertTrue(get("/bot/scheduleMail/count").asLong() >= 1);
        Map<String, Object> changed = Map.of("id", cronId, "promotion", "Для неё", "cron", "0 0 12 * * *");
        // Updating with PUT replaces the entry. The old id is no longer listed, but the new cron
        // is, so the stored mail gets a new id.
        rest.exchange("/bot/scheduleMail", HttpMethod.PUT, new HttpEntity<>(changed), String.class);
        assertFalse(get("/bot/scheduleMail?offset=0&limit=50").findValuesAsText("id").contains(cronId));
        assertTrue(get("/bot/scheduleMail?offset=0&limit=50").findValuesAsText("cron").contains("0 0 12 * * *"));
        // Every listed mail is deleted so the count ends at zero. Then a mail with a cron that
        // does not parse is refused with 500.
        for (String id : get("/bot/scheduleMail?offset=0&limit=50").findValuesAsText("id")) {
            rest.delete("/bot/scheduleMail?mailId=" + id);
        }
        assertEquals(0, get("/bot/scheduleMail/count").asLong());
        assertEquals(500, rest.postForEntity("/bot/scheduleMail", Map.of("promotion", "Для неё", "cron", "раз в день"), String.class)
                .getStatusCode().value());
    }

    @Test
    void statisticsCountsAndLicenceDateAreReported() throws Exception {
        register(8004, "+79003334455");
        String today = LocalDate.now().toString();
        JsonNode statistics = get("/bot/userstatistics/by-range?from=" + today + "&to=" + today);
        // A registration just made ensures today's row exists with at least one subscription.
        assertEquals(today, statistics.get(0).path("date").asText(), statistics.toString());
        assertTrue(statistics.get(0).path("subscribedAmount").asInt() >= 1, statistics.toString());
        assertTrue(get("/bot/bonusesUsers/count").asLong() >= 1);

        JsonNode licence = get("/bot/licence/expirationDate");
        // The test environment reports the licence as not valid, with a null expiration date.
        assertFalse(licence.path("valid").asBoolean(), licence.toString());
        assertTrue(licence.path("expirationDate").isNull(), licence.toString());
    }

    @Test
    void migrationsMoveLegacyPromotionsToAdvertising() {
        // Each change unit runs on its own database through a direct client, so seeded legacy
        // documents do not mix. The client is closed at the end.
        MongoClient mongoClient = MongoClients.create("mongodb://127.0.0.1:27017");
        MongoTemplate first = new MongoTemplate(mongoClient, "migration_001");
        first.getCollection("promotionDao").insertOne(new Document("_id", "Старая акция").append("description", "Акция"));
        // The first unit copies a legacy promotion into the advertising collection under the same
        // id.
        new ChangeUnit001MigratePromoToAdvertising(first).migratePromoToAdvertising();
        assertEquals("Старая акция", first.getCollection("advertising").find().first().get("_id"));

        MongoTemplate second = new MongoTemplate(mongoClient, "migration_002");
        second.getCollection("promotionDao").insertOne(new Document("_id", "Старая акция").append("description", "Акция"));
        second.getCollection("advertisingDao").insertOne(new Document("_id", "Старая акция"));
        // Recreating gives the advertising entry type NO_ADVERTISING and active false, and drops
        // the old advertisingDao collection.
        new ChangeUnit002RecreateAdvertisingCollection(second).recreateAdvertisingCollection();
        Document advertising = second.getCollection("advertising").find().first();
        assertEquals("NO_ADVERTISING", advertising.get("type"));
        assertEquals(false, advertising.get("active"));
        assertFalse(second.collectionExists("advertisingDao"));

        // The third unit runs on the same database and sets bonusPromotion to false on the
        // existing legacy promotion.
        new ChangeUnit003MigratePromoWithBonusFeature(second).migratePromoWithBonusFeature();
        assertEquals(false, second.getCollection("promotionDao").find().first().get("bonusPromotion"));
        mongoClient.close();
    }
}

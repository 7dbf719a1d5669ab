/*
 * Checks the broadcast REST endpoints over HTTP. It verifies that messages reach the simulated
 * chats and that task reports reflect each outcome. A broadcast post returns a task id, and
 * awaitEnd polls the report endpoint until that task reports COMPLETED. Two recipient users are
 * registered once per class and shared by the tests. The last test writes push task save points
 * straight to the repository, then calls the queue's restore and the cleaning service to check
 * resuming after restart and age-based removal.
 */
package su.obvaza.telegram.infrastructure.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import su.obvaza.telegram.BotTestSupport;
import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.entity.PushTaskSavePoint;
import su.obvaza.telegram.infrastructure.database.repository.PushTaskSavePointRepository;
import su.obvaza.telegram.infrastructure.queue.push.CleaningService;
import su.obvaza.telegram.infrastructure.queue.push.PushTask;
import su.obvaza.telegram.infrastructure.queue.push.QueuePushMessage;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskCompletedState;

class PushJobsTest extends BotTestSupport {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Kept static because JUnit Jupiter makes a new test instance per method by default; an
     * instance field would be false again in every test.
     */
    private static boolean registered;

    @Autowired
    private PushTaskSavePointRepository savePoints;
    @Autowired
    private QueuePushMessage queue;
    @Autowired
    private CleaningService cleaning;

    /** The users the broadcasts reach, registered once for the class. */
    private static void registerOnce() {
        if (!registered) {
            register(7001, "+79011112233");
            register(7002, "+79022223344");
            registered = true;
        }
    }

    private ResponseEntity<String> postText(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        // Text/plain makes the body go over the wire as the raw string, which the endpoints read
        // as the message text.
        headers.setContentType(MediaType.TEXT_PLAIN);
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    private JsonNode report(String taskId) throws Exception {
        // An id the server does not know still gets a JSON report, whose status is NOT_FOUND, as
        // the first test asserts.
        ResponseEntity<String> answer = rest.getForEntity("/bot/taskCompletionReport?taskId=" + taskId, String.class);
        assertTrue(answer.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_JSON), answer.toString());
        return JSON.readTree(answer.getBody());
    }

    private JsonNode awaitEnd(String taskId) throws Exception {
        // Polls every 200 ms for up to 30 s, about 150 reports. If the task never completes, the
        // final assertion fails and shows the last report.
        long until = System.currentTimeMillis() + 30_000;
        JsonNode report = report(taskId);
        // A missing status field reads as an empty string through path, so polling continues
        // instead of failing on null.
        while (!"COMPLETED".equals(report.path("status").asText()) && System.currentTimeMillis() < until) {
            sleep(200);
            report = report(taskId);
        }
        assertEquals("COMPLETED", report.path("status").asText(), report.toString());
        return report;
    }

    @Test
    void textBroadcastIsSentToEveryUserAndReported() throws Exception {
        registerOnce();
        long mark = mark(7001);
        ResponseEntity<String> answer = postText("/bot/pushMessage", "С Новым годом! Скидка 20% по промокоду ЁЛКА");
        assertTrue(answer.getHeaders().getContentType().isCompatibleWith(MediaType.TEXT_PLAIN), answer.toString());
        // The plain-text answer body is the task id used for all later report calls.
        String taskId = answer.getBody();
        JsonNode report = awaitEnd(taskId);
        // Equal success and total counts mean every targeted number was sent.
        assertEquals(report.path("allNumbers").asInt(), report.path("success").asInt(), report.toString());
        awaitText(7001, mark, "С Новым годом!");
        // Mark 0 searches the whole chat history of the second user, since no mark was taken for
        // it.
        awaitText(7002, 0, "С Новым годом!");

        JsonNode all = JSON.readTree(rest.getForObject("/bot/tasksCompletionReports", String.class));
        assertTrue(all.findValuesAsText("idTask").contains(taskId), all.toString());
        JsonNode detail = JSON.readTree(rest.getForObject("/bot/detailTaskCompletionReport?taskId=" + taskId, String.class));
        // The detail report keys per-number states by the phone digits without the +7 prefix, e.g.
        // +79011112233 becomes 9011112233.
        assertEquals("Успешно отправлено", detail.path("states").path("9011112233").asText(), detail.toString());

        // Retrying a finished task answers "true" and runs it to COMPLETED again. An unknown id is
        // then checked to report NOT_FOUND.
        assertEquals("true", rest.getForObject("/bot/retryPushTask?taskId=" + taskId, String.class));
        awaitEnd(taskId);
        assertEquals("NOT_FOUND", report("unknown-task").path("status").asText());
    }

    @Test
    void badBroadcastInputIsRefused() {
        // A text of 4097 characters is one over Telegram's 4096-character message limit and is
        // refused, as is an empty text.
        assertEquals(500, postText("/bot/pushMessage", "x".repeat(4097)).getStatusCode().value());
        assertEquals(500, postText("/bot/pushMessage", "").getStatusCode().value());
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", "Картинка");
        // 1025 characters is one over the 1024 caption limit named in the error body.
        form.add("description", "y".repeat(1025));
        form.add("image", imagePart(png(Color.GREEN)));
        ResponseEntity<String> tooLong = rest.postForEntity("/bot/pushImage", form, String.class);
        assertEquals(500, tooLong.getStatusCode().value());
        assertTrue(tooLong.getBody().contains("Max length is 1024"), tooLong.getBody());
        form.set("description", "Описание");
        HttpHeaders text = new HttpHeaders();
        text.setContentType(MediaType.TEXT_PLAIN);
        // Overriding getFilename makes Spring's form writer send the bytes as a file part with a
        // text/plain type. A ByteArrayResource has no filename by default, so it would not arrive
        // as an uploaded file.
        form.set("image", new HttpEntity<>(new ByteArrayResource("не картинка".getBytes()) {
            @Override
            public String getFilename() {
                return "note.txt";
            }
        }, text));
        assertTrue(rest.postForEntity("/bot/pushImage", form, String.class).getBody().contains("File is not an image"));
    }

    @Test
    void imageBroadcastsReachUsersAndUnknownNumbersAreNotFound() throws Exception {
        registerOnce();
        long mark = mark(7001);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", "Распродажа");
        form.add("description", "Распродажа выходного дня");
        form.add("image", imagePart(png(Color.ORANGE)));
        awaitEnd(rest.postForObject("/bot/pushImage", form, String.class));
        awaitSent(7001, mark, s -> s.stream().anyMatch(m -> m.has("image") && m.path("text").asText().equals("Распродажа выходного дня")));

        MultiValueMap<String, Object> byPhones = new LinkedMultiValueMap<>();
        byPhones.add("description", "Только для вас");
        byPhones.add("image", imagePart(png(Color.PINK)));
        HttpHeaders json = new HttpHeaders();
        // The phone list travels as its own multipart part holding a JSON array.
        json.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        byPhones.add("phoneNumbers", new HttpEntity<>("[\"+79022223344\", \"+79990000000\"]", json));
        JsonNode report = awaitEnd(rest.postForObject("/bot/pushImageByPhoneNumbers", byPhones, String.class));
        // Of the two numbers, one belongs to a registered user and one matches no user, so one
        // send succeeds and one is counted as not found.
        assertEquals(2, report.path("allNumbers").asInt(), report.toString());
        assertEquals(1, report.path("success").asInt(), report.toString());
        assertEquals(1, report.path("notFound").asInt(), report.toString());
        awaitSent(7002, 0, s -> s.stream().anyMatch(m -> m.path("text").asText().equals("Только для вас")));
        // The targeted image did not reach the other registered user.
        assertFalse(TELEGRAM.sentTo(7001, mark).toString().contains("Только для вас"));
    }

    @Test
    void storedPromotionsArePushedToAllOrOneUser() throws Exception {
        registerOnce();
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", "Чёрная пятница");
        form.add("description", "Скидки в чёрную пятницу");
        form.add("image", imagePart(png(Color.BLACK)));
        // With push set, storing the promotion also starts a broadcast, so the answer is a task id
        // and not "OK".
        form.add("push", "true");
        String taskId = rest.postForObject("/bot/downloadPromotion", form, String.class);
        assertFalse("OK".equals(taskId));
        awaitEnd(taskId);
        awaitEnd(rest.getForObject("/bot/pushPromotion?name=Чёрная пятница", String.class));
        long mark = mark(7002);
        // Sending to one phone yields a task with a single target, and the image arrives in that
        // chat. A number with no user is refused with 500.
        JsonNode one = awaitEnd(rest.getForObject("/bot/pushPromotionToUser?name=Чёрная пятница&phoneNumber=+79022223344", String.class));
        assertEquals(1, one.path("allNumbers").asInt());
        awaitSent(7002, mark, s -> s.stream().anyMatch(m -> m.has("image")));
        assertEquals(500, rest.getForEntity("/bot/pushPromotionToUser?name=Чёрная пятница&phoneNumber=+79990000000", String.class)
                .getStatusCode().value());
    }

    @Test
    void directSendsReachTheUserAndUnknownNumbersAreRefused() {
        registerOnce();
        long mark = mark(7001);
        // A direct send answers 200 with no task to wait on, and the message is awaited in the
        // chat itself.
        assertEquals(200, postText("/bot/pushMessageToUser?phoneNumber=+79011112233", "Ваш заказ готов").getStatusCode().value());
        awaitText(7001, mark, "Ваш заказ готов");
        assertEquals(500, postText("/bot/pushMessageToUser?phoneNumber=+79990000000", "Ваш заказ готов").getStatusCode().value());

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("phoneNumber", "+79011112233");
        form.add("description", "Проверка рассылки");
        // The same form is sent twice, first without and then with an image part; with the image
        // the description comes back as the caption of an image message.
        rest.postForEntity("/bot/pushTestMessageToUser", form, String.class);
        awaitText(7001, mark, "Проверка рассылки");
        form.add("image", imagePart(png(Color.CYAN)));
        form.set("description", "Проверка с картинкой");
        rest.postForEntity("/bot/pushTestMessageToUser", form, String.class);
        awaitSent(7001, mark, s -> s.stream().anyMatch(m -> m.has("image") && m.path("text").asText().equals("Проверка с картинкой")));
    }

    @Test
    void unfinishedTasksAreResumedAndOldFinishedOnesCleaned() throws Exception {
        registerOnce();
        BonusesUser user = new BonusesUser();
        user.setId(7002L);
        // The phone is stored as an array of digits, matching the ten digits after +7 of the
        // second registered user.
        user.setPhoneNumber(new int[]{9, 0, 2, 2, 2, 2, 3, 3, 4, 4});
        PushTask unfinished = new PushTask(List.of(user), new Promotion("Старая", "Рассылка до перезапуска", null, false), null, 15);
        // A save point dated today holds the not-yet-completed task, as if the process had stopped
        // mid-broadcast.
        savePoints.save(new PushTaskSavePoint(unfinished.getId(), LocalDate.now(), unfinished));
        long mark = mark(7002);
        // Restoring reads the save points and runs the unfinished task, which then completes and
        // reaches the user.
        queue.restoreTask();
        awaitEnd(unfinished.getId());
        awaitText(7002, mark, "Рассылка до перезапуска");

        PushTask old = new PushTask(List.of(user), new Promotion("Давняя", "Давняя", null, false), null, 15);
        // Marked completed and dated five days back, this task is old enough to be cleaned. The
        // unfinished task saved today must survive the same cleaning.
        old.setState(new PushTaskCompletedState());
        savePoints.save(new PushTaskSavePoint(old.getId(), LocalDate.now().minusDays(5), old));
        cleaning.clean();
        assertFalse(savePoints.existsById(old.getId()));
        assertTrue(savePoints.existsById(unfinished.getId()));
    }
}

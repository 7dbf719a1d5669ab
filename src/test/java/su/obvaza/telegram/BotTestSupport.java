/*
 * Base class for end-to-end tests that drive the running bot only through the Telegram stub and
 * the REST API. The static stubs are started once per JVM and shared by every subclass and test,
 * so each test uses its own chat ids. Most chat helpers follow the same order: take a mark, act on
 * the chat, then poll only the messages sent after that mark. REST helpers store promotions and
 * their advertising the same way the application's endpoints receive them.
 */
package su.obvaza.telegram;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.mongo.MongoStub;
import stubs.services.ServicesStub;
import stubs.telegram.TelegramStub;
import su.obvaza.telegram.infrastructure.telegram.TelegramAccountingBot;

/**
 * The program as it runs, with its stand-ins in this JVM: MongoDB on 27017, the outside services
 * and Telegram on free ports. The bot's Telegram client is routed to the Telegram stand-in, and
 * each test begins behind the licence check by unblocking the bot the licence stand-in blocked.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(BotTestSupport.TelegramRouting.class)
public abstract class BotTestSupport {
    /**
     * Protected so that tests can send, press and read messages directly when the say and press
     * helpers do not fit.
     */
    protected static final TelegramStub TELEGRAM;
    /**
     * Set from the port the services stub actually bound, because it is started on port 0.
     */
    private static final int SERVICES_PORT;
    /**
     * Base bundle texts, so tests expect the same wording the bot sends, without copying it.
     */
    private static final Properties TEXTS = new Properties();

    static {
        // Runs when the class is loaded, before Spring calls standIns, so SERVICES_PORT is already
        // known when the properties are registered.
        try {
            // Fixed port; standIns registers no MongoDB property, so the application reaches it at
            // localhost:27017, the Spring Boot default.
            MongoStub.start(27017);
            // Port 0 lets the OS pick a free port. The stub answers from the canned data in the
            // JSON file.
            SERVICES_PORT = ServicesStub.start(0, Path.of("stubs/services/data.json")).getAddress().getPort();
            // Pictures the bot sends are saved under target/telegram-images; messages carry their
            // file path in the "image" field, which tests read back.
            TELEGRAM = new TelegramStub(Path.of("target/telegram-images"));
            TELEGRAM.start(0);
            // Properties.load(InputStream) would read ISO-8859-1 and garble the Cyrillic texts, so
            // the file is read through a UTF-8 reader.
            try (Reader in = new InputStreamReader(
                    Files.newInputStream(Path.of("src/main/resources/locale/MessagesBundle.properties")), StandardCharsets.UTF_8)) {
                TEXTS.load(in);
            }
        } catch (IOException e) {
            // A failure here fails class initialisation, so every test in every subclass fails.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TelegramAccountingBot bot;
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    private ConfigurableEnvironment environment;

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        // All outside services go to the one services stub on 127.0.0.1. Each gets its own path
        // prefix, and the accounting service gets the bare base.
        String base = "http://127.0.0.1:" + SERVICES_PORT;
        registry.add("telegram.bot.proxy.type", () -> "");
        registry.add("su.obvaza.telegram.bot.csservice.prefix", () -> base + "/cs/");
        registry.add("su.obvaza.telegram.bot.accountingservice.url", () -> base);
        registry.add("su.obvaza.telegram.bot.counter.prefix", () -> base + "/");
        registry.add("su.obvaza.telegram.bot.issuance.card.prefix", () -> base + "/issuance/");
        registry.add("su.obvaza.telegram.bot.salerendererservice.prefix", () -> base + "/renderer/");
        registry.add("su.obvaza.telegram.bot.zolla.api.url", () -> base + "/zolla/");
    }

    @TestConfiguration
    static class TelegramRouting {
        /**
         * Declared static so that Spring can create this post-processor before the other beans,
         * including okClient, are built.
         */
        @Bean
        static BeanPostProcessor telegramToStandIn() {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessAfterInitialization(Object bean, String name) {
                    // Only the bean named okClient is changed; every other bean is returned as it
                    // is.
                    if (!"okClient".equals(name)) {
                        return bean;
                    }
                    // newBuilder keeps the client's own settings. The returned client, with the
                    // interceptor added, replaces the bean.
                    return ((OkHttpClient) bean).newBuilder().addInterceptor(chain -> {
                        // Only scheme, host and port are rewritten, so the path and query of each
                        // Telegram API call reach the stub unchanged over plain http.
                        HttpUrl url = chain.request().url().newBuilder()
                                .scheme("http").host("127.0.0.1").port(TELEGRAM.port()).build();
                        return chain.proceed(chain.request().newBuilder().url(url).build());
                    }).build();
                }
            };
        }
    }

    @BeforeEach
    void behindTheLicenceCheck() {
        // Runs before every test, so a test starts unblocked even if an earlier one left the bot
        // blocked.
        bot.unblock();
    }

    /** The bundle's text for a message key. */
    protected static String text(String key) {
        // A missing key falls back to the key itself, so a test would then wait for the literal
        // key text.
        return TEXTS.getProperty(key, key);
    }

    /** Runs the action with these settings read by the beans created meanwhile. */
    protected void withSettings(Map<String, Object> settings, Runnable action) {
        // addFirst gives these settings precedence over every other property source. Only values
        // read while the action runs see them.
        environment.getPropertySources().addFirst(new MapPropertySource("test-settings", settings));
        try {
            action.run();
        } finally {
            // Removed in finally, so the settings do not leak into later tests even when the
            // action fails.
            environment.getPropertySources().remove("test-settings");
        }
    }

    /**
     * Returns the "seq" of the last message sent to the chat so far, or 0 if there is none.
     * Passing the result to sentTo later yields only newer messages. For example, after messages
     * with seq 3 and 7 the mark is 7.
     */
    protected static long mark(long chatId) {
        List<ObjectNode> sent = TELEGRAM.sentTo(chatId, 0);
        return sent.isEmpty() ? 0 : sent.getLast().path("seq").asLong();
    }

    /** Waits until what the bot sent to the chat after the mark satisfies the condition. */
    protected static List<ObjectNode> awaitSent(long chatId, long mark, Predicate<List<ObjectNode>> condition) {
        // Gives up after 20 seconds, checking every 100 ms. The failure message lists everything
        // sent since the mark.
        long until = System.currentTimeMillis() + 20_000;
        List<ObjectNode> sent = TELEGRAM.sentTo(chatId, mark);
        while (!condition.test(sent)) {
            if (System.currentTimeMillis() > until) {
                fail("The bot did not send what was expected to chat " + chatId + "; it sent: " + sent);
            }
            sleep(100);
            sent = TELEGRAM.sentTo(chatId, mark);
        }
        // the bot makes the sent screen current right after Telegram answers; a user reacts later
        sleep(300);
        return sent;
    }

    /** Waits for a message whose text, caption or a button contains the given text. */
    protected static ObjectNode awaitText(long chatId, long mark, String text) {
        // A message matches if its text contains the expected text or any of its button labels
        // does.
        Predicate<ObjectNode> shows = m -> m.path("text").asText().contains(text)
                || buttons(m).stream().anyMatch(b -> b.contains(text));
        // The list is filtered again after the wait, and the first matching message since the mark
        // is returned.
        return awaitSent(chatId, mark, s -> s.stream().anyMatch(shows)).stream().filter(shows).findFirst().orElseThrow();
    }

    protected static ObjectNode say(long chatId, String message, String expected) {
        // The mark is taken before sending, so text already on an earlier screen cannot satisfy
        // the wait at once.
        long mark = mark(chatId);
        TELEGRAM.sendText(chatId, message);
        return awaitText(chatId, mark, expected);
    }

    protected static ObjectNode press(long chatId, String button, String expected) {
        long mark = mark(chatId);
        // The button is looked up by its label among what the chat has received; its callback data
        // is then pressed.
        TELEGRAM.press(chatId, TELEGRAM.buttonData(chatId, button));
        return awaitText(chatId, mark, expected);
    }

    protected static List<String> buttons(JsonNode message) {
        // findValues collects every "text" field under "buttons" at any depth, so keyboard rows
        // are flattened into one list in order.
        return message.path("buttons").findValues("text").stream().map(JsonNode::asText).toList();
    }

    /** Registers the chat with the phone of a client the cash server knows and waits for the menu. */
    protected static void register(long chatId, String phone) {
        // The bot is expected to answer /start with the licence text. Sharing the contact then
        // completes registration.
        say(chatId, "/start", text("licence"));
        long mark = mark(chatId);
        TELEGRAM.shareContact(chatId, phone);
        awaitText(chatId, mark, "Главное меню");
    }

    /** Stores a promotion through the REST API, as staff do. */
    protected ResponseEntity<String> storePromotion(String name, String description, boolean bonus, byte[] image) {
        // Multipart form. The flag is sent as a string, and the image goes as a PNG file part.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", name);
        form.add("description", description);
        form.add("bonusPromotion", String.valueOf(bonus));
        form.add("image", imagePart(image));
        // The answer is returned unchecked, so callers assert its body.
        return rest.postForEntity("/bot/downloadPromotion", form, String.class);
    }

    /** Sets how a stored promotion is advertised, through the REST API, as staff do. */
    protected void advertise(String promotion, String type, boolean active, Map<String, String> more, String... phones) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("promotionName", promotion);
        form.add("type", type);
        form.add("active", String.valueOf(active));
        // Extra fields are added as they are given. Each phone is added as another value of the
        // repeated phoneNumbers field.
        more.forEach(form::add);
        for (String phone : phones) {
            form.add("phoneNumbers", phone);
        }
        ResponseEntity<String> answer = rest.postForEntity("/bot/advertising", form, String.class);
        // Unlike storePromotion, a non-2xx answer fails here, with the whole response in the
        // message.
        assertTrue(answer.getStatusCode().is2xxSuccessful(), answer.toString());
    }

    protected static HttpEntity<ByteArrayResource> imagePart(byte[] image) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.IMAGE_PNG);
        // ByteArrayResource has no filename of its own. Without one the part would be written with
        // no filename and would not arrive as a file upload.
        return new HttpEntity<>(new ByteArrayResource(image) {
            @Override
            public String getFilename() {
                return "promo.png";
            }
        }, headers);
    }

    /** A picture with the given colour, as PNG. */
    protected static byte[] png(Color color) {
        try {
            // A small single-colour picture, so each promotion can get its own colour.
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to the given time for the condition, failing with the description. */
    protected static void await(BooleanSupplier condition, long millis, String what) {
        long until = System.currentTimeMillis() + millis;
        // Polls every 200 ms. A condition that is already true returns at once; after the deadline
        // the next false check fails with the description.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, what);
            sleep(200);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again instead of dropping it; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}

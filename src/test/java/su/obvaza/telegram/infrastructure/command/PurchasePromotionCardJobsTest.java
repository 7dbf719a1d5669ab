/*
 * End-to-end tests for purchases, promotions and the card, run through the chat. Photos are told
 * apart from other messages by their "image" field, which holds the file the Telegram stub saved.
 * They are read back with ImageIO and checked by their content: dark pixels for a receipt, caption
 * text for a promotion, decoded barcodes for the card.
 */
package su.obvaza.telegram.infrastructure.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.telegram.BotTestSupport;
import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.infrastructure.exception.ServerNotAvailableException;
import su.obvaza.telegram.port.input.DocumentInputPort;

class PurchasePromotionCardJobsTest extends BotTestSupport {

    @Autowired
    private DocumentInputPort documents;

    /**
     * Keeps only the messages that carry a picture.
     */
    private static List<ObjectNode> photos(List<ObjectNode> sent) {
        return sent.stream().filter(m -> m.has("image")).toList();
    }

    private static BufferedImage read(ObjectNode photo) throws Exception {
        return ImageIO.read(new File(photo.path("image").asText()));
    }

    @Test
    void purchasesAreListedAndAReceiptIsSentAsAPicture() throws Exception {
        register(5001, "+79001234567");
        ObjectNode list = say(5001, "/purchase", text("info"));
        // The services stub's data gives this phone three purchases. One button shows both 3197
        // and 24.6, and it is the one pressed below.
        assertEquals(3, buttons(list).size(), list.toString());
        assertTrue(buttons(list).stream().anyMatch(b -> b.contains("3197") && b.contains("24.6")), list.toString());

        long mark = mark(5001);
        TELEGRAM.press(5001, TELEGRAM.buttonData(5001, "3197"));
        // Waits until at least one photo has arrived after the mark and takes the first one.
        ObjectNode receipt = photos(awaitSent(5001, mark, s -> !photos(s).isEmpty())).getFirst();
        BufferedImage image = read(receipt);
        int dark = 0;
        // Samples every second pixel in each direction and counts those whose lowest byte, the
        // blue channel, is below 100. More than 500 such samples means text was drawn, not an
        // empty picture.
        for (int x = 0; x < image.getWidth(); x += 2) {
            for (int y = 0; y < image.getHeight(); y += 2) {
                dark += (image.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
            }
        }
        assertTrue(dark > 500, "the receipt text is drawn: " + dark);
        press(5001, text("back_to_list"), text("info"));
        // No file whose name ends with the receipt name and this chat id may remain in the
        // temporary directory after the receipt has been sent.
        assertEquals(0, new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.endsWith("Кассовый чек + 5001")).length);
        Purchase unknown = new Purchase("no-such-receipt", "1", LocalDate.now(), BigDecimal.TEN, BigDecimal.ZERO, BigDecimal.ZERO);
        // Asking for a receipt the services stub does not know ends in
        // ServerNotAvailableException.
        assertThrows(ServerNotAvailableException.class, () -> documents.getCashDocumentAsHtml(unknown));

        register(5002, "+79008889900");
        // This second phone has no purchases, so the list_is_empty text is shown.
        say(5002, "/purchase", text("list_is_empty"));
    }

    @Test
    void advertisedPromotionsAreShownToTheirClients() {
        // The endpoint answers with the body "OK" when the promotion is stored.
        assertEquals("OK", storePromotion("Зимняя распродажа", "Скидки до 50% на зимнюю коллекцию", false, png(Color.BLUE)).getBody());
        assertEquals("OK", storePromotion("Бонусы x2", "Двойные бонусы за покупки в декабре", true, png(Color.RED)).getBody());
        for (String name : new String[]{"Зимняя распродажа", "Бонусы x2"}) {
            // The phone is given as the registered number without its country prefix, and the
            // client registered below is expected to see both promotions.
            advertise(name, "ALWAYS_ACTIVE", true, Map.of(), "9001234567");
        }

        register(5003, "+79001234567");
        long mark = mark(5003);
        TELEGRAM.sendText(5003, "/promotion");
        ObjectNode first = photos(awaitSent(5003, mark, s -> !photos(s).isEmpty())).getFirst();
        assertTrue(buttons(first).contains(text("go_to_next_promotion")), first.toString());
        mark = mark(5003);
        TELEGRAM.press(5003, TELEGRAM.buttonData(5003, text("go_to_next_promotion")));
        ObjectNode second = photos(awaitSent(5003, mark, s -> !photos(s).isEmpty())).getFirst();
        // The two promotions may come in either order, so their captions are compared as a set.
        assertEquals(Set.of("Скидки до 50% на зимнюю коллекцию", "Двойные бонусы за покупки в декабре"),
                Set.of(first.path("text").asText(), second.path("text").asText()));

        mark = mark(5003);
        TELEGRAM.sendText(5003, "/bonus_promotion");
        ObjectNode bonus = photos(awaitSent(5003, mark, s -> !photos(s).isEmpty())).getFirst();
        // Only the bonus promotion is shown here. Its only button returns to the start, with no
        // button for a next promotion.
        assertEquals("Двойные бонусы за покупки в декабре", bonus.path("text").asText());
        assertEquals(List.of(text("return_to_start")), buttons(bonus));

        register(5004, "+79008889900");
        // A client with a phone no promotion was advertised to gets promotions_not_found.
        say(5004, "/promotion", text("promotions_not_found"));
    }

    @Test
    void cardIsShownAsReadableBarcodes() throws Exception {
        register(5005, "+79001234567");
        long mark = mark(5005);
        TELEGRAM.press(5005, TELEGRAM.buttonData(5005, text("show_card")));
        // Waits for exactly three pictures, one for each barcode format.
        List<ObjectNode> codes = photos(awaitSent(5005, mark, s -> photos(s).size() == 3));
        Set<String> formats = codes.stream().map(photo -> {
            try {
                // Each picture is decoded with ZXing's reader, which reports both the text and the
                // format it found.
                var result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new BufferedImageLuminanceSource(read(photo)))));
                // Every barcode must decode to the same expected text.
                assertEquals("2000000000017", result.getText());
                return result.getBarcodeFormat().name();
            } catch (Exception e) {
                throw new AssertionError("not readable: " + photo, e);
            }
        }).collect(Collectors.toSet());
        // Three different formats must be found, so none of the three pictures repeats a format.
        assertEquals(Set.of("QR_CODE", "DATA_MATRIX", "CODE_128"), formats);
    }
}

/*
 * Checks the orders and stock-remains dialogs of the bot end to end through the test Telegram
 * chat. Each step presses a button or sends text, then waits for a reply with an expected phrase
 * or translated text. The first test pages through one user's orders and opens one order, and a
 * second phone number with no orders is refused. The second test covers the city search, the
 * article search, the size choice and the shop listing, including the case of an article with one
 * size.
 */
package su.obvaza.telegram.infrastructure.zolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import su.obvaza.telegram.BotTestSupport;

class OrdersRemainsJobsTest extends BotTestSupport {

    /**
     * Takes the mark before pressing, so only messages sent in answer to this press are returned.
     * Waiting for the last expected text lets a reply made of several messages arrive in full
     * before it is collected.
     */
    private static List<ObjectNode> pressAndAwait(long chatId, String button, String last) {
        long mark = mark(chatId);
        TELEGRAM.press(chatId, TELEGRAM.buttonData(chatId, button));
        awaitText(chatId, mark, last);
        return TELEGRAM.sentTo(chatId, mark);
    }

    @Test
    void ordersArePagedAndAnOrderShowsItsItems() {
        register(6001, "+79001234567");
        ObjectNode orders = press(6001, text("show_order"), "Ваши заказы");
        assertEquals(7, buttons(orders).size(), orders.toString());
        assertTrue(buttons(orders).getFirst().contains("12.12.2026"), orders.toString());
        assertTrue(buttons(orders).contains(text("go_to_next_order")));

        List<ObjectNode> items = pressAndAwait(6001, "12.12.2026", "Выберите действие:");
        assertTrue(items.getFirst().path("text").asText().contains("Сумма заказа: 10193"), items.getFirst().toString());
        // The first message carries the order sum and the last is the action prompt, so five item
        // messages remain.
        assertEquals(5, items.size() - 2, items.toString());
        assertTrue(items.stream().anyMatch(m -> m.has("image")), "items with an image come as photos");
        List<ObjectNode> next = pressAndAwait(6001, text("go_to_next_item"), "Выберите действие:");
        assertEquals(2, next.size(), next.toString());

        press(6001, text("return_to_order_list"), "Ваши заказы");
        ObjectNode rest = press(6001, text("go_to_next_order"), "Ваши заказы");
        assertEquals(2, buttons(rest).size(), rest.toString());
        assertTrue(buttons(rest).getFirst().contains("02.10.2026"), rest.toString());

        // A registered phone with no orders must get the not-found text instead of a list.
        register(6003, "+79008889900");
        press(6003, text("show_order"), text("orders_not_found"));
    }

    @Test
    void remainsAreFoundByCityArticleAndSize() {
        register(6002, "+79001234567");
        press(6002, text("remains"), text("input_city_name"));
        // These steps show each outcome of the city search: an unknown city, a too broad fragment,
        // several matches offered as six buttons, one prefix match asking for confirmation, and an
        // exact name going on to the article prompt.
        say(6002, "Париж", text("no_shops_in_the_city"));
        say(6002, "о", text("too_many_cities_found"));
        ObjectNode similar = say(6002, "ново", "Уточните");
        assertEquals(6, buttons(similar).size(), similar.toString());
        say(6002, "Тве", "Ищем в городе Тверь, верно?");
        say(6002, "Тула", text("input_goodsitem_articul"));

        say(6002, "Z999", text("goodsitem_not_found"));
        press(6002, text("find_another_goodsitem"), text("input_goodsitem_articul"));
        ObjectNode card = say(6002, "A1001", "Джинсы женские slim");
        assertTrue(card.has("image"), card.toString());
        ObjectNode sizes = press(6002, text("common_next_button"), "Выберите размер:");
        assertEquals(List.of("L", "M", "S", text("return_to_start")), buttons(sizes));

        // Shops must come in a fixed order, and each line gives the colour and count.
        List<ObjectNode> shops = pressAndAwait(6002, "S", "Выберите действие:");
        assertTrue(shops.toString().contains("Тула, ул. Ленина, 10:</b>\\nсиний, 3шт"), shops.toString());
        assertEquals(4, shops.size(), shops.toString());
        assertTrue(shops.get(0).toString().contains("Гостиный двор") && shops.get(1).toString().contains("Макси"), shops.toString());
        press(6002, text("return_to_size_variants"), "Выберите размер:");
        press(6002, text("return_to_start"), "Главное меню");

        press(6002, text("remains"), text("input_city_name"));
        say(6002, "Тула", text("input_goodsitem_articul"));
        say(6002, "B2002", "Сумка кожаная");
        // An article with a single size skips the size menu, so the next button leads straight to
        // the shops.
        List<ObjectNode> oneSize = pressAndAwait(6002, text("common_next_button"), "Выберите действие:");
        assertTrue(oneSize.toString().contains("коричневый, 5шт"), oneSize.toString());

        press(6002, text("return_to_start"), "Главное меню");
        press(6002, text("remains"), text("input_city_name"));
        say(6002, "Москва", text("input_goodsitem_articul"));
        say(6002, "A1001", "Джинсы женские slim");
        press(6002, text("common_next_button"), "Выберите размер:");
        // The same article and size in another city has no stock there.
        press(6002, "S", text("remains_not_found"));
    }
}

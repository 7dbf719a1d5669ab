/*
 * Stand-in for the bot's outside HTTP services, which are not available here: the cash server,
 * the bonus accounting service and its admin side, the counters service, the card issuance
 * service, the receipt renderer and the orders and stock API. One process, one port, a base path
 * per service, one in-memory store seeded from stubs/services/data.json; every answer is computed
 * from that store.
 *
 * Run: java -cp <the project's classpath> stubs/services/ServicesStub.java [port] [data file]
 */
package stubs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ServicesStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private final ObjectNode store;
    private final Map<String, String> credentials = new LinkedHashMap<>();

    private ServicesStub(ObjectNode store) {
        this.store = store;
        store.withArray("/assetGroups");
        store.properties().forEach(e -> {
            if (e.getKey().startsWith("auth.")) {
                credentials.put(e.getKey().substring(5), e.getValue().asText());
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/services/data.json");
        start(port, data);
        System.out.println("Outside services stand-in listens on port " + port);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        ServicesStub stub = new ServicesStub((ObjectNode) JSON.readTree(data.toFile()));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private record Reply(int status, String contentType, byte[] body) {
        static Reply json(Object value) throws IOException {
            return new Reply(200, "application/json", JSON.writeValueAsBytes(value));
        }

        static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String service = path.startsWith("/v1/") ? "counter" : path.split("/")[1];
            if (!authorized(service, exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = Reply.status(401, "Unauthorized");
            } else {
                synchronized (store) {
                    reply = route(exchange.getRequestMethod(), path, query, body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private boolean authorized(String service, String header) {
        String expected = credentials.get(service);
        if (expected == null) {
            return true;
        }
        return header != null && header.equals("Basic "
                + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)));
    }

    private Reply route(String method, String path, Map<String, List<String>> query, byte[] body) throws IOException {
        String[] p = path.substring(1).split("/");
        String route = method + " " + path;
        String[] g;
        if (route.equals("GET /cs/dictionaries/clients")) {
            return Reply.json(clientsByPhone(first(query, "phonenumber")));
        } else if (route.equals("GET /cs/dictionaries/cards")) {
            String idClient = first(query, "idclient");
            String number = first(query, "number");
            return Reply.json(filter("cards", card -> (idClient == null || idClient.equals(card.path("idclient").asText()))
                    && (number == null || number.equals(card.path("number").asText()))).stream().map(this::csCard).toList());
        } else if ((g = groups("GET /cs/sales/documents-by-card/([^/]+)/short-info", route)) != null) {
            String cardNumber = g[1];
            return Reply.json(filter("documents", doc -> doc.path("cardNumber").asText().equals(cardNumber)).stream()
                    .map(this::shortDocument).toList());
        } else if (route.equals("PATCH /cs/dictionaries/clients/update")) {
            return updateClient(first(query, "phonenumber"), query.getOrDefault("fields", List.of()), JSON.readTree(body));
        } else if (route.equals("GET /cs/system/info")) {
            return Reply.json(Map.of("date", LocalDate.now().toString(), "version", "stand-in"));
        } else if (route.equals("POST /cs/v2/clients/findFieldMap")) {
            return findFieldMap(first(query, "field"), JSON.readTree(body).path("filter"));
        } else if ((g = groups("GET /accounting/cards/([^/]+)", route)) != null) {
            String cardNumber = g[1];
            ObjectNode card = one("cards", c -> c.path("number").asText().equals(cardNumber));
            int days = Integer.parseInt(firstOr(query, "daysFromNowToCountExpiring", "7"));
            return card == null ? Reply.status(404, "Card not found") : Reply.json(accountingCard(card, days));
        } else if (route.equals("POST /accounting/assets")) {
            return addAsset(JSON.readTree(body));
        } else if ((g = groups("GET /admin/[^/]+/card/([^/]+)/assetGroup", route)) != null) {
            String cardNumber = g[1];
            return Reply.json(filter("assetGroups", group -> group.path("cardNumber").asText().equals(cardNumber)).stream()
                    .map(group -> group.deepCopy().without("cardNumber")).toList());
        } else if ((g = groups("GET /v1/destinations/([^/]+)/counters/([^/]+)", route)) != null) {
            String cardNumber = g[1];
            String counterId = g[2];
            ObjectNode counter = one("counters", c -> c.path("cardNumber").asText().equals(cardNumber)
                    && c.path("counterId").asText().equals(counterId));
            return counter == null ? Reply.status(404, "Counter not found")
                    : Reply.json(Map.of("sum", counter.path("sum").asDouble()));
        } else if (path.equals("/v1/counters/sumCountersByName")) {
            String name = first(query, "counterName");
            String card = first(query, "cardNumber");
            return Reply.json(filter("counters", c -> c.path("name").asText().equals(name)
                    && c.path("cardNumber").asText().equals(card)).stream().mapToDouble(c -> c.path("sum").asDouble()).sum());
        } else if (route.equals("POST /issuance/v1/issuancecard/noverify/create/card")) {
            return issueCard(JSON.readTree(body));
        } else if (route.equals("GET /renderer/getReceiptAsImage")) {
            ObjectNode doc = one("documents", d -> d.path("identifier").asText().equals(first(query, "id"))
                    && d.path("storeId").asText().equals(first(query, "storeId")));
            return doc == null ? Reply.status(404, "Receipt not found")
                    : new Reply(200, "text/html; charset=utf-8", receiptHtml(doc).getBytes(StandardCharsets.UTF_8));
        } else if (p[0].equals("zolla")) {
            return zolla(method + " " + p[p.length - 1], query, body);
        }
        return Reply.status(404, "No such endpoint: " + route);
    }

    // ---- cash server ----

    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private List<ObjectNode> clientsByPhone(String phone) {
        String wanted = digits(phone);
        return filter("clients", c -> digits(c.path("phonenumber").asText()).equals(wanted));
    }

    private ObjectNode csCard(ObjectNode card) {
        ObjectNode out = JSON.createObjectNode();
        for (String field : List.of("idcard", "idclient", "number", "blocked", "idcardgroup", "discountpercent")) {
            if (card.has(field)) {
                out.set(field, card.get(field));
            }
        }
        out.put("lastKnownBonusBalance", card.path("balance").asLong() / 100.0);
        return out;
    }

    private ObjectNode shortDocument(ObjectNode doc) {
        ObjectNode out = JSON.createObjectNode();
        out.put("timeEnd", epochMillis(doc.path("timeEnd").asText()));
        out.put("identifier", doc.path("identifier").asText());
        out.put("storeId", doc.path("storeId").asText());
        out.put("docSum", documentSum(doc));
        out.set("amountBonuses", doc.path("amountBonuses"));
        out.set("paidBonuses", doc.path("paidBonuses"));
        return out;
    }

    private static double documentSum(ObjectNode doc) {
        double sum = 0;
        for (JsonNode position : doc.path("positions")) {
            sum += position.path("price").asDouble() * position.path("quantity").asDouble();
        }
        return Math.round(sum * 100) / 100.0;
    }

    private Reply updateClient(String phone, List<String> fields, JsonNode changes) {
        List<ObjectNode> clients = clientsByPhone(phone);
        if (clients.isEmpty()) {
            return Reply.status(404, "Client not found");
        }
        if (clients.size() > 1) {
            return Reply.status(422, "Several clients have this phone number");
        }
        for (String field : fields) {
            clients.getFirst().set(field, changes.path(field).isMissingNode() ? null : changes.get(field));
        }
        return new Reply(200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private Reply findFieldMap(String field, JsonNode filter) throws IOException {
        List<String> patterns = new ArrayList<>();
        filter.path("phonenumber").path("values").forEach(v -> patterns.add(v.asText()));
        JsonNode sex = filter.path("sex");
        List<Map<String, String>> result = new ArrayList<>();
        for (ObjectNode client : filter("clients", c -> true)) {
            String phone = digits(client.path("phonenumber").asText());
            boolean phoneMatches = patterns.isEmpty() || patterns.stream().anyMatch(phone::matches);
            if (phoneMatches && inLongFilter(sex, client.path("sex"))) {
                result.add(Map.of("value", client.path(field).asText()));
            }
        }
        return Reply.json(result);
    }

    /** A long filter selects values from min to max inclusive, or outside them when exclude is set. */
    private static boolean inLongFilter(JsonNode filter, JsonNode value) {
        if (filter.isMissingNode() || filter.isNull()) {
            return true;
        }
        if (value.isMissingNode() || value.isNull()) {
            return false;
        }
        long v = value.asLong();
        boolean inside = v >= filter.path("min").asLong() && v <= filter.path("max").asLong();
        return inside != filter.path("exclude").asBoolean();
    }

    // ---- bonus accounting ----

    private ObjectNode accountingCard(ObjectNode card, int days) {
        ObjectNode out = JSON.createObjectNode();
        out.put("number", card.path("number").asText());
        out.put("accountNumber", "ACC-" + card.path("number").asText());
        out.put("status", card.path("status").asText("EARN_PAY"));
        out.putNull("additionalStatus");
        out.put("balance", card.path("balance").asLong());
        out.put("balanceInactive", card.path("balanceInactive").asLong());
        ArrayNode expiring = out.putArray("balanceExpiring");
        for (JsonNode e : card.path("expiring")) {
            if (e.path("daysLeft").asInt() <= days) {
                LocalDateTime end = LocalDate.now().plusDays(e.path("daysLeft").asInt()).atTime(23, 59, 59);
                expiring.addObject().put("amountBurn", e.path("amountBurn").asDouble())
                        .put("dateEnd", end.atZone(ZONE).toInstant().toEpochMilli());
            }
        }
        return out;
    }

    private Reply addAsset(JsonNode asset) {
        ObjectNode card = one("cards", c -> c.path("number").asText().equals(asset.path("cardNumber").asText()));
        if (card == null) {
            return Reply.status(404, "Card not found");
        }
        long amount = asset.path("amount").asLong();
        String type = asset.path("type").asText();
        long signed = type.equals("SUB") || type.equals("PAY") ? -amount : amount;
        long begin = asset.path("timeBeginAccept").asLong(System.currentTimeMillis());
        String balanceField = begin > System.currentTimeMillis() ? "balanceInactive" : "balance";
        card.put(balanceField, card.path(balanceField).asLong() + signed);
        if (asset.hasNonNull("acceptId")) {
            store.withArray("/assetGroups").addObject()
                    .put("cardNumber", card.path("number").asText())
                    .put("groupId", asset.path("acceptId").asText())
                    .put("beginDate", begin)
                    .put("endDate", asset.path("timeEndAccept").asLong(0))
                    .put("weight", asset.path("acceptWeight").asInt(0));
        }
        return new Reply(200, "application/json", new byte[0]);
    }

    // ---- card issuance ----

    private Reply issueCard(JsonNode request) throws IOException {
        String phone = request.path("phonenumber").asText();
        if (digits(phone).length() != 10) {
            return Reply.json(Map.of("success", false, "message", "Некорректный номер телефона", "status", "BAD_REQUEST"));
        }
        if (!clientsByPhone(phone).isEmpty()) {
            return Reply.json(Map.of("success", false, "message", "Клиент с таким номером уже есть", "status", "CONFLICT"));
        }
        String idClient = String.valueOf(nextId("clients", "idclient"));
        ObjectNode client = store.withArray("/clients").addObject();
        client.put("idclient", idClient);
        for (String field : List.of("name", "lastname", "patronymic", "sex", "email", "subscriptionadj", "communications")) {
            client.set(field, request.path(field).isMissingNode() ? null : request.get(field));
        }
        client.put("phonenumber", "+7" + digits(phone));
        if (request.hasNonNull("birthday")) {
            client.put("birthday", LocalDate.ofInstant(java.time.Instant.ofEpochMilli(request.get("birthday").asLong()), ZONE).toString());
        }
        client.put("options", 0);
        long idCard = nextId("cards", "idcard");
        String number = String.format("%s%010d", store.path("cardPrefix").asText("200"), idCard);
        store.withArray("/cards").addObject().put("idcard", String.valueOf(idCard)).put("idclient", idClient)
                .put("number", number).put("blocked", 0).put("status", "EARN_PAY").put("balance", 0).put("balanceInactive", 0);
        return Reply.json(Map.of("success", true, "message", "Карта " + number + " выпущена", "status", "CREATED"));
    }

    private long nextId(String collection, String field) {
        return filter(collection, c -> true).stream().mapToLong(c -> c.path(field).asLong()).max().orElse(0) + 1;
    }

    // ---- receipt renderer ----

    private String receiptHtml(ObjectNode doc) {
        StringBuilder rows = new StringBuilder();
        for (JsonNode pos : doc.path("positions")) {
            rows.append(String.format("<tr><td>%s</td><td align=right>%s x %.2f</td><td align=right>%.2f</td></tr>",
                    escape(pos.path("name").asText()), pos.path("quantity").asText(), pos.path("price").asDouble(),
                    pos.path("price").asDouble() * pos.path("quantity").asDouble()));
        }
        return "<html><body style='font-family: sans-serif; font-size: 28pt'>"
                + "<h2>" + escape(store.path("shops").path(doc.path("storeId").asText()).asText("Магазин " + doc.path("storeId").asText())) + "</h2>"
                + "<p>Кассовый чек № " + escape(doc.path("identifier").asText()) + "<br>" + doc.path("timeEnd").asText().replace('T', ' ') + "</p>"
                + "<table width=100%>" + rows + "</table><hr>"
                + String.format("<p><b>ИТОГО: %.2f</b><br>Начислено бонусов: %s<br>Оплачено бонусами: %s</p>",
                documentSum(doc), doc.path("amountBonuses").asText("0"), doc.path("paidBonuses").asText("0"))
                + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- orders and stock ----

    private Reply zolla(String call, Map<String, List<String>> query, byte[] body) throws IOException {
        JsonNode request = body.length > 0 ? JSON.readTree(body) : JSON.createObjectNode();
        switch (call) {
            case "POST GetOrderCount" -> {
                return Reply.json(Map.of("OrderCount", ordersOf(request.path("PhoneNumber").asText()).size()));
            }
            case "POST GetOrderList" -> {
                List<ObjectNode> orders = ordersOf(request.path("PhoneNumber").asText());
                int from = Math.min(request.path("Offset").asInt(), orders.size());
                int to = Math.min(from + request.path("Count").asInt(orders.size()), orders.size());
                return Reply.json(orders.subList(from, to).stream().map(o -> {
                    ObjectNode out = JSON.createObjectNode();
                    out.put("OrderId", o.path("OrderId").asLong());
                    out.put("OrderDate", o.path("OrderDate").asText());
                    out.put("OrderSum", orderSum(o));
                    out.put("OrderStateId", o.path("OrderStateId").asInt());
                    out.put("OrderShopName", o.path("OrderShopName").asText());
                    return out;
                }).toList());
            }
            case "GET GetOrderById" -> {
                ObjectNode order = one("orders", o -> o.path("OrderId").asText().equals(first(query, "orderId")));
                if (order == null) {
                    return Reply.status(404, "Order not found");
                }
                ObjectNode out = JSON.createObjectNode();
                out.put("OrderStateId", order.path("OrderStateId").asInt());
                out.put("OrderShopName", order.path("OrderShopName").asText());
                ArrayNode positions = out.putArray("OrderPositions");
                for (JsonNode pos : order.path("OrderPositions")) {
                    ObjectNode p = pos.deepCopy();
                    if (p.has("ImageText")) {
                        p.put("PositionImage", image(p.remove("ImageText").asText()));
                    }
                    positions.add(p);
                }
                return Reply.json(out);
            }
            case "GET GetSizesByArticle" -> {
                ObjectNode article = one("articles", a -> a.path("Article").asText().equalsIgnoreCase(first(query, "article")));
                if (article == null) {
                    return Reply.json(Map.of());
                }
                return Reply.json(Map.of("Name", article.path("Name").asText(), "Image", image(article.path("Name").asText()),
                        "Sizes", String.join(",", sizesOf(article))));
            }
            case "GET GetCities" -> {
                return Reply.json(store.path("cities"));
            }
            case "GET GetBalances" -> {
                ObjectNode article = one("articles", a -> a.path("Article").asText().equalsIgnoreCase(first(query, "article")));
                List<Map<String, Object>> result = new ArrayList<>();
                if (article != null) {
                    for (JsonNode b : article.path("Balances")) {
                        if (b.path("Size").asText().equals(first(query, "size"))
                                && b.path("CityFiasId").asText().equals(first(query, "cityFiasId"))) {
                            result.add(Map.of("ShopName", b.path("ShopName").asText(), "Color", b.path("Color").asText(),
                                    "Qty", b.path("Qty").asInt()));
                        }
                    }
                }
                return Reply.json(result);
            }
            default -> {
                return Reply.status(404, "No such method: " + call);
            }
        }
    }

    private List<ObjectNode> ordersOf(String phone) {
        String wanted = digits(phone);
        List<ObjectNode> orders = new ArrayList<>(filter("orders", o -> digits(o.path("PhoneNumber").asText()).equals(wanted)));
        orders.sort(Comparator.comparing((ObjectNode o) -> o.path("OrderDate").asText()).reversed());
        return orders;
    }

    private static double orderSum(JsonNode order) {
        double sum = 0;
        for (JsonNode pos : order.path("OrderPositions")) {
            sum += pos.path("PositionPrice").asDouble() * pos.path("PositionCount").asInt();
        }
        return sum;
    }

    private static List<String> sizesOf(JsonNode article) {
        List<String> sizes = new ArrayList<>();
        article.path("Balances").forEach(b -> {
            if (!sizes.contains(b.path("Size").asText())) {
                sizes.add(b.path("Size").asText());
            }
        });
        return sizes;
    }

    /**
     * A picture of the goods: a coloured card with the name, as base64 PNG.
     */
    private static String image(String text) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((text.hashCode() & 0xff) / 255f, 0.4f, 0.9f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(text, 16, 125);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---- helpers ----

    private List<ObjectNode> filter(String collection, Predicate<ObjectNode> predicate) {
        List<ObjectNode> result = new ArrayList<>();
        store.withArray("/" + collection).forEach(n -> {
            if (predicate.test((ObjectNode) n)) {
                result.add((ObjectNode) n);
            }
        });
        return result;
    }

    private ObjectNode one(String collection, Predicate<ObjectNode> predicate) {
        return filter(collection, predicate).stream().findFirst().orElse(null);
    }

    private static long epochMillis(String isoDateTime) {
        return LocalDateTime.parse(isoDateTime).atZone(ZONE).toInstant().toEpochMilli();
    }

    private static String[] groups(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.getFirst();
    }

    private static String firstOr(Map<String, List<String>> query, String name, String fallback) {
        String value = first(query, name);
        return value == null ? fallback : value;
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}

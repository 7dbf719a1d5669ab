/*
 * Stand-in for Telegram's Bot API server, which is not reachable here. The bot reaches it through
 * its own proxy settings: the proxy port takes "CONNECT api.telegram.org:443", terminates TLS with
 * the certificate from the given key store and hands the plain HTTP on to the API port. The API
 * port serves the Bot API methods the bot calls and, under /user/, lets a person act as Telegram
 * users: send a text or command, share a contact, press a button, block the bot, and read what
 * the bot sent to a chat. Images the bot sends are saved as files.
 *
 * Run: java -cp <the project's classpath> stubs/telegram/TelegramStub.java
 *          <api port> <proxy port> <key store .p12> <key store password> <image folder>
 */
package stubs.telegram;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Keeps every update, sent call and bot message in memory on one object whose monitor guards them.
 * getUpdates waits on that monitor and addUpdate wakes it, so a user action reaches a bot that is
 * long polling.
 */
public class TelegramStub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long BOT_ID = 777000;

    private final Path imageDir;
    private final List<ObjectNode> updates = new ArrayList<>();
    /** Everything the bot sent, in order: seq, method, chat_id, text, buttons, image. */
    private final List<ObjectNode> sent = new ArrayList<>();
    /** The last state of each bot message, by message id. */
    private final Map<Long, ObjectNode> messages = new LinkedHashMap<>();
    private long nextUpdateId = 1;
    private long nextMessageId = 1;
    private int nextImage = 1;
    private HttpServer server;

    public TelegramStub(Path imageDir) {
        this.imageDir = imageDir;
    }

    public static void main(String[] args) throws Exception {
        TelegramStub stub = new TelegramStub(Path.of(args[4]));
        stub.start(Integer.parseInt(args[0]));
        stub.startProxy(Integer.parseInt(args[1]), Path.of(args[2]), args[3].toCharArray());
        System.out.println("Telegram stand-in: API and user side on port " + args[0] + ", proxy on port " + args[1]);
    }

    public void start(int port) throws IOException {
        Files.createDirectories(imageDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ---- the proxy: CONNECT, TLS, then plain HTTP to the API port ----

    public void startProxy(int proxyPort, Path keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket proxy = new ServerSocket(proxyPort, 50, java.net.InetAddress.getLoopbackAddress());
        Thread.ofPlatform().daemon(false).start(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    Thread.ofVirtual().start(() -> tunnel(client, tls));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void tunnel(Socket client, SSLContext tls) {
        try (client) {
            InputStream in = client.getInputStream();
            String requestLine = readHeaderBlock(in).split("\r\n")[0];
            if (!requestLine.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            System.out.println("proxy: " + requestLine);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false);
            secure.setUseClientMode(false);
            try (secure; Socket api = new Socket("127.0.0.1", port())) {
                Thread up = Thread.ofVirtual().start(() -> pump(secure, api));
                pump(api, secure);
                up.join();
            }
        } catch (Exception e) {
            System.out.println("proxy: tunnel closed: " + e);
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException | UnsupportedOperationException ignored) {
                // already closed
            }
        }
    }

    private static String readHeaderBlock(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object result;
        int status = 200;
        try {
            Map<String, String> params = params(exchange);
            if (path.startsWith("/bot")) {
                // Any token in the path is accepted. Telegram answers 401 Unauthorized for a token
                // it does not know.
                String method = path.substring(path.lastIndexOf('/') + 1);
                result = Map.of("ok", true, "result", botApi(method, params));
            } else if (path.startsWith("/user/")) {
                result = userSide(exchange.getRequestMethod(), path.substring(6).split("/"), params);
            } else {
                status = 404;
                result = Map.of("ok", false, "description", "Not Found");
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            result = Map.of("ok", false, "error_code", 400, "description", "Bad Request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = Map.of("ok", false, "error_code", 500, "description", String.valueOf(e));
        }
        byte[] body = JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(result);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type.startsWith("application/json") && body.length > 0) {
            JSON.readTree(body).properties().forEach(e ->
                    params.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()));
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String raw, Map<String, String> params) {
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    /**
     * Text parts become parameters; a file part is saved and its parameter names the saved file.
     */
    private void parseMultipart(byte[] body, String boundary, Map<String, String> params) throws IOException {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            String partName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (headers.contains("filename=")) {
                Path file;
                synchronized (this) {
                    file = imageDir.resolve(String.format("image-%03d.png", nextImage++));
                }
                Files.write(file, bytes);
                params.put(partName, "file:" + file.toAbsolutePath());
            } else {
                params.put(partName, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ---- Bot API ----

    private Object botApi(String method, Map<String, String> p) throws Exception {
        return switch (method.toLowerCase()) {
            // The limit and allowed_updates parameters are ignored, so every queued update comes
            // back at once. Telegram returns at most 100 by default. A negative offset removes
            // nothing here, while Telegram counts a negative offset back from the end of the
            // queue.
            case "getupdates" -> getUpdates(Long.parseLong(p.getOrDefault("offset", "0")),
                    Integer.parseInt(p.getOrDefault("timeout", "0")));
            case "getme" -> bot();
            // A missing text is not rejected and gives a message without text, while Telegram
            // answers 400 for an empty message text. parse_mode and entities are ignored, so the
            // text is stored exactly as sent. Telegram instead strips the markup and returns
            // entities.
            case "sendmessage" -> newMessage(method, p, p.get("text"), null);
            case "sendphoto" -> newMessage(method, p, p.get("caption"), attached(p, p.get("photo")));
            // An edit that changes nothing is accepted, where Telegram answers 400 "message is not
            // modified". Editing the text of a photo message here adds a text field beside the
            // photo, while Telegram rejects it because such a message has no text.
            case "editmessagetext" -> edit(method, p, p.get("text"), null);
            case "editmessagemedia" -> {
                JsonNode media = JSON.readTree(p.get("media"));
                yield edit(method, p, media.path("caption").asText(null), attached(p, media.path("media").asText()));
            }
            default -> {
                // Every other method name, unknown ones included, is recorded and answered with
                // true. Telegram answers 404 for an unknown method and returns method-specific
                // results for the rest.
                record(method, p, null, null, null);
                yield true;
            }
        };
    }

    /** A file sent in a part of its own is named by "attach://<part>". */
    private static String attached(Map<String, String> p, String value) {
        return value != null && value.startsWith("attach://") ? p.get(value.substring(9)) : value;
    }

    private synchronized List<ObjectNode> getUpdates(long offset, int timeoutSeconds) throws InterruptedException {
        System.out.println("bot polls getUpdates from update " + offset);
        long until = System.currentTimeMillis() + timeoutSeconds * 1000L;
        updates.removeIf(u -> u.path("update_id").asLong() < offset);
        while (updates.isEmpty() && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        return new ArrayList<>(updates);
    }

    private static ObjectNode bot() {
        return JSON.createObjectNode().put("id", BOT_ID).put("is_bot", true).put("first_name", "Бонусный бот")
                .put("username", "stand_in_bot");
    }

    private synchronized ObjectNode newMessage(String method, Map<String, String> p, String text, String image) throws IOException {
        // Nothing here tracks block(), so the bot can keep sending to a user who blocked it.
        // Telegram answers 403 once the user has blocked the bot.
        long chatId = Long.parseLong(required(p, "chat_id"));
        ObjectNode message = JSON.createObjectNode();
        message.put("message_id", nextMessageId++);
        message.set("from", bot());
        message.set("chat", chat(chatId));
        message.put("date", System.currentTimeMillis() / 1000);
        fill(message, text, image, p.get("reply_markup"));
        messages.put(message.get("message_id").asLong(), message);
        record(method, p, text, image, message);
        return message;
    }

    private synchronized ObjectNode edit(String method, Map<String, String> p, String text, String image) throws IOException {
        ObjectNode message = messages.get(Long.parseLong(required(p, "message_id")));
        if (message == null || !message.path("chat").path("id").asText().equals(required(p, "chat_id"))) {
            throw new IllegalArgumentException("message to edit not found");
        }
        fill(message, text, image, p.get("reply_markup"));
        message.put("edit_date", System.currentTimeMillis() / 1000);
        record(method, p, text, image, message);
        return message;
    }

    private static void fill(ObjectNode message, String text, String image, String replyMarkup) throws IOException {
        if (image != null) {
            message.remove("text");
            // Only one size is given, always 512 by 512, and its file_id is the saved path or the
            // value the bot sent. Telegram returns several sizes with opaque file ids.
            message.putArray("photo").addObject().put("file_id", image).put("file_unique_id", image)
                    .put("width", 512).put("height", 512);
            if (text != null) {
                message.put("caption", text);
            }
        } else if (text != null) {
            message.put("text", text);
        }
        JsonNode markup = replyMarkup == null ? null : JSON.readTree(replyMarkup);
        if (markup != null && markup.has("inline_keyboard")) {
            // Telegram returns only inline keyboards with a message
            message.set("reply_markup", markup);
        } else {
            message.remove("reply_markup");
        }
    }

    private void record(String method, Map<String, String> p, String text, String image, ObjectNode message) throws IOException {
        ObjectNode entry = JSON.createObjectNode();
        synchronized (this) {
            entry.put("seq", sent.size() + 1);
            entry.put("method", method);
            entry.put("chat_id", p.get("chat_id"));
            if (message != null) {
                entry.put("message_id", message.path("message_id").asLong());
            }
            entry.put("text", text);
            if (image != null) {
                entry.put("image", image.replaceFirst("^file:", ""));
            }
            if (p.get("reply_markup") != null) {
                JsonNode markup = JSON.readTree(p.get("reply_markup"));
                entry.set("buttons", markup.has("inline_keyboard") ? markup.get("inline_keyboard") : markup);
            }
            if (method.equalsIgnoreCase("setMyCommands")) {
                entry.set("commands", JSON.readTree(p.get("commands")));
            }
            sent.add(entry);
        }
        System.out.println("bot -> " + entry);
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null) {
            throw new IllegalArgumentException(name + " is empty");
        }
        return value;
    }

    // ---- the user side ----

    private Object userSide(String httpMethod, String[] path, Map<String, String> p) {
        long userId = Long.parseLong(path[0]);
        String action = path.length > 1 ? path[1] : "messages";
        return switch (action) {
            case "text" -> sendText(userId, required(p, "text"));
            case "contact" -> shareContact(userId, required(p, "phone"));
            case "press" -> p.containsKey("data") ? press(userId, p.get("data")) : press(userId, buttonData(userId, required(p, "text")));
            case "block" -> block(userId);
            case "messages" -> sentTo(userId, Long.parseLong(p.getOrDefault("since", "0")));
            default -> throw new IllegalArgumentException("unknown action " + action + " (" + httpMethod + ")");
        };
    }

    public long sendText(long userId, String text) {
        ObjectNode message = userMessage(userId);
        message.put("text", text);
        if (text.startsWith("/")) {
            int length = text.contains(" ") ? text.indexOf(' ') : text.length();
            message.putArray("entities").addObject().put("type", "bot_command").put("offset", 0).put("length", length);
        }
        return addUpdate("message", message);
    }

    public long shareContact(long userId, String phone) {
        ObjectNode message = userMessage(userId);
        message.putObject("contact").put("phone_number", phone).put("first_name", "Пользователь").put("user_id", userId);
        return addUpdate("message", message);
    }

    /**
     * Presses the button with this callback data on the newest bot message in the chat that has it.
     */
    public synchronized long press(long userId, String data) {
        ObjectNode target = null;
        for (ObjectNode message : messages.values()) {
            if (message.path("chat").path("id").asLong() == userId && message.path("reply_markup").toString()
                    .contains("\"callback_data\":" + JSON.valueToTree(data))) {
                target = message;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no button with callback data " + data + " in chat " + userId);
        }
        ObjectNode callback = JSON.createObjectNode();
        callback.put("id", "cbq-" + nextUpdateId);
        callback.set("from", user(userId));
        callback.set("message", target.deepCopy());
        callback.put("chat_instance", "chat-" + userId);
        callback.put("data", data);
        return addUpdate("callback_query", callback);
    }

    /**
     * The callback data of the newest button in the chat whose text contains the given text.
     */
    public synchronized String buttonData(long userId, String text) {
        String data = null;
        for (ObjectNode message : messages.values()) {
            if (message.path("chat").path("id").asLong() == userId) {
                for (JsonNode row : message.path("reply_markup").path("inline_keyboard")) {
                    for (JsonNode button : row) {
                        if (button.path("text").asText().contains(text)) {
                            data = button.path("callback_data").asText();
                        }
                    }
                }
            }
        }
        if (data == null) {
            throw new IllegalArgumentException("no button with text " + text + " in chat " + userId);
        }
        return data;
    }

    public long block(long userId) {
        ObjectNode member = JSON.createObjectNode();
        member.set("chat", chat(userId));
        member.set("from", user(userId));
        member.put("date", System.currentTimeMillis() / 1000);
        member.putObject("old_chat_member").put("status", "member").set("user", bot());
        member.putObject("new_chat_member").put("status", "kicked").put("until_date", 0).set("user", bot());
        return addUpdate("my_chat_member", member);
    }

    public synchronized List<ObjectNode> sentTo(long chatId, long since) {
        return sent.stream().filter(e -> e.path("seq").asLong() > since
                && (String.valueOf(chatId).equals(e.path("chat_id").asText()) || chatId == 0)).toList();
    }

    private ObjectNode userMessage(long userId) {
        ObjectNode message = JSON.createObjectNode();
        synchronized (this) {
            message.put("message_id", nextMessageId++);
        }
        message.set("from", user(userId));
        message.set("chat", chat(userId));
        message.put("date", System.currentTimeMillis() / 1000);
        return message;
    }

    private synchronized long addUpdate(String kind, ObjectNode content) {
        ObjectNode update = JSON.createObjectNode();
        long id = nextUpdateId++;
        update.put("update_id", id);
        update.set(kind, content);
        updates.add(update);
        notifyAll();
        System.out.println("user -> " + update);
        return id;
    }

    private static ObjectNode user(long userId) {
        return JSON.createObjectNode().put("id", userId).put("is_bot", false).put("first_name", "Пользователь " + userId);
    }

    private static ObjectNode chat(long chatId) {
        return JSON.createObjectNode().put("id", chatId).put("type", "private").put("first_name", "Пользователь " + chatId);
    }
}

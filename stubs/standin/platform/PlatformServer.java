// Stand-in for the game platform's servers, which can't be had here: device users, the account API,
// push-token registration, Google token check, payment (products, balance, history, receipts) and the
// game pages. It listens on 127.0.0.1 only, keeps its state in memory and answers from the requests.
// Start: java -cp target/classes standin.platform.PlatformServer [port]   (port 18080 by default,
// as the app's settings say). Tests put it into a state with the /admin/ requests.
package standin.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PlatformServer {
    public static final int DEFAULT_PORT = 18080;
    private static final int HISTORY_PAGE = 10;
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static class Account {
        String termId;
        String authCode;
        String googleId = "";
        String facebookId = "";
        String invitationCode;
        int status;
        int balance;
        final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> products = new TreeMap<String, Map<String, Object>>();
    private final Map<String, Integer> forcedStatus = new HashMap<String, Integer>();
    private final List<String> orders = new ArrayList<String>();
    private int minimumBuild = 0;

    private PlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        resetProducts();
    }

    public static PlatformServer start(int port) throws IOException {
        PlatformServer platform = new PlatformServer(port);
        platform.server.start();
        return platform;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("platform stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void resetProducts() {
        products.clear();
        putProduct("coin0100", 100, 120, 0, false);
        putProduct("coin0500", 500, 610, 0, false);
        putProduct("coin1200", 1200, 1220, 0, false);
        putProduct("coin3000", 3000, 3060, 1, false);
        putProduct("free0010", 10, 0, 0, true);
    }

    private void putProduct(String productId, int coin, int price, int status, boolean free) {
        Map<String, Object> product = new LinkedHashMap<String, Object>();
        product.put("product_id", productId);
        product.put("coin", coin);
        product.put("price", price);
        product.put("status", status);
        product.put("is_free", free);
        products.put(productId, product);
    }

    // ---------------------------------------------------------------- plumbing

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8",
                (body == null ? "" : Json.write(body)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status) {
        return new Reply(status, "text/plain", new byte[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            String ua = exchange.getRequestHeaders().getFirst("X-SOL-UA");
            synchronized (this) {
                Integer forced = forcedStatus.get(path);
                reply = forced != null ? status(forced) : route(exchange.getRequestMethod(), path, body, query, ua);
            }
        } catch (IllegalArgumentException e) {
            reply = status(400);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (body == null || body.isEmpty()) {
            return params;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }

    private static String text(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    private String randomId(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    private Reply route(String method, String path, String body, String query, String ua) {
        switch (path) {
            case "/deviceuser/get": return deviceGet(Json.parseObject(body));
            case "/deviceuser/set": return deviceSet(Json.parseObject(body));
            case "/deviceuser/delete": return deviceDelete(Json.parseObject(body));
            case "/api/create/": return accountCreate(form(body));
            case "/api/get/": return accountGet(form(body));
            case "/api/link/": return accountLink(form(body));
            case "/api/oauth/": return accountLink(form(body));
            case "/api/device_token_regist/": return tokenRegist(form(body));
            case "/payment/get": return paymentGet(Json.parseObject(body));
            case "/payment/put": return paymentPut(body);
            case "/oauth2/v1/tokeninfo": return tokenInfo(form(body));
            case "/admin/status": return adminStatus(form(body));
            case "/admin/account": return adminAccount(form(body));
            case "/admin/minbuild": minimumBuild = Integer.parseInt(form(body).get("build")); return json(200, null);
            case "/admin/reset": return adminReset();
            case "/admin/state": return adminState();
            default: return "GET".equals(method) ? page(path, ua) : status(405);
        }
    }

    // ---------------------------------------------------------------- device user

    private Reply deviceGet(Map<String, Object> req) {
        Map<String, Object> device = devices.get(text(req, "androidId"));
        if (device == null || !text(device, "appId").equals(text(req, "appId"))) {
            return json(201, null);
        }
        if (text(device, "authCode").isEmpty()) {
            return json(202, null);
        }
        return json(200, entry(device));
    }

    private Reply deviceSet(Map<String, Object> req) {
        String androidId = text(req, "androidId");
        if (androidId.isEmpty()) {
            return status(400);
        }
        Map<String, Object> device = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"androidId", "appId", "termId", "authCode", "googleId", "facebookId"}) {
            device.put(key, text(req, key));
        }
        devices.put(androidId, device);
        return json(200, entry(device));
    }

    private Reply deviceDelete(Map<String, Object> req) {
        return devices.remove(text(req, "androidId")) == null ? status(404) : json(200, null);
    }

    private static Map<String, Object> entry(Object value) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("entry", value);
        return reply;
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> accountEntry(Account account) {
        return entry(accountFields(account));
    }

    private static Map<String, Object> accountFields(Account account) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("termId", account.termId);
        e.put("authCode", account.authCode);
        e.put("googleId", account.googleId);
        e.put("facebook_id", account.facebookId);
        e.put("invitationCode", account.invitationCode);
        e.put("status", String.valueOf(account.status));
        return e;
    }

    private Account find(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            String own = field.equals("googleId") ? account.googleId
                    : field.equals("facebookId") ? account.facebookId
                    : field.equals("termId") ? account.termId : account.authCode;
            if (value.equals(own)) {
                return account;
            }
        }
        return null;
    }

    private Reply accountCreate(Map<String, String> req) {
        Account account = new Account();
        String termId = text(req, "termId");
        account.termId = termId.matches("[0-9A-Za-z]+") ? termId : randomId(16);
        account.authCode = randomId(20);
        account.invitationCode = randomId(8).toUpperCase();
        account.googleId = text(req, "googleId");
        account.facebookId = text(req, "facebookId");
        accounts.put(account.authCode, account);
        return json(200, accountEntry(account));
    }

    private Reply accountGet(Map<String, String> req) {
        Account account;
        if (!text(req, "facebookId").isEmpty()) {
            account = find("facebookId", req.get("facebookId"));
        } else if (!text(req, "googleId").isEmpty()) {
            account = find("googleId", req.get("googleId"));
        } else {
            account = find("authCode", req.get("authCode"));
        }
        return account == null ? status(404) : json(200, accountEntry(account));
    }

    private Reply accountLink(Map<String, String> req) {
        Account account = find("authCode", req.get("authCode"));
        if (account == null) {
            return status(404);
        }
        if (!text(req, "googleId").isEmpty()) {
            account.googleId = req.get("googleId");
        }
        if (!text(req, "facebookId").isEmpty()) {
            account.facebookId = req.get("facebookId");
        }
        return json(200, accountEntry(account));
    }

    private Reply tokenRegist(Map<String, String> req) {
        String registrationId = text(req, "registrationId");
        if (registrationId.isEmpty()) {
            return status(400);
        }
        Map<String, Object> token = new LinkedHashMap<String, Object>(req);
        pushTokens.put(registrationId, token);
        return json(200, null);
    }

    /** The sign-in service's token check: a token that is there is taken as valid. */
    private Reply tokenInfo(Map<String, String> req) {
        // Reads access_token only from the request body, unlike Google's tokeninfo endpoint, which
        // also takes it as a query parameter, so a token sent only in the URL gets 400
        // invalid_token here.
        if (text(req, "access_token").isEmpty()) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("error", "invalid_token");
            return json(400, error);
        }
        // Google's endpoint checks the token and reports that token's own scope and remaining
        // lifetime, while here every non-empty token gets this one scope and a fixed expires_in of
        // 3600.
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("scope", "https://www.googleapis.com/auth/userinfo.profile");
        info.put("expires_in", 3600);
        return json(200, info);
    }

    // ---------------------------------------------------------------- payment

    private Reply paymentGet(Map<String, Object> req) {
        String key = text(req, "key");
        if (key.equals("products")) {
            return json(200, entry(new ArrayList<Object>(products.values())));
        }
        if (key.equals("balance")) {
            Account account = find("authCode", text(req, "authCode"));
            if (account == null) {
                return status(404);
            }
            Map<String, Object> balance = new LinkedHashMap<String, Object>();
            balance.put("balance", account.balance);
            return json(200, entry(balance));
        }
        if (key.equals("history")) {
            Account account = find("termId", text(req, "termId"));
            if (account == null || account.history.isEmpty()) {
                return status(404);
            }
            Map<String, Object> page = new LinkedHashMap<String, Object>();
            page.put("count", account.history.size());
            page.put("list", new ArrayList<Object>(account.history.subList(0, Math.min(HISTORY_PAGE, account.history.size()))));
            return json(200, entry(page));
        }
        return status(400);
    }

    /** A receipt: 201 taken, 400 malformed, 430 unknown player, 437 unknown product, 446 order already taken. */
    @SuppressWarnings("unchecked")
    private Reply paymentPut(String body) {
        Map<String, Object> receipt = Json.parseObject(body);
        if (!(receipt.get("signatureItems") instanceof Map) || text(receipt, "signature").isEmpty()) {
            return status(400);
        }
        Map<String, Object> items = (Map<String, Object>) receipt.get("signatureItems");
        String orderId = text(items, "orderId");
        if (orderId.isEmpty()) {
            return status(400);
        }
        Account account = find("authCode", text(receipt, "authCode"));
        if (account == null) {
            return status(430);
        }
        Map<String, Object> product = products.get(text(items, "productId"));
        if (product == null) {
            return status(437);
        }
        if (orders.contains(orderId)) {
            return status(446);
        }
        orders.add(orderId);
        account.balance += ((Number) product.get("coin")).intValue();
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("invitation_code", account.invitationCode);
        row.put("order_id", orderId);
        row.put("item_name", text(product, "product_id"));
        SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        row.put("date", tokyo.format(new Date()));
        account.history.add(0, row);
        return json(201, null);
    }

    // ---------------------------------------------------------------- pages

    private static final Pattern BUILD = Pattern.compile("Build:(\\d+)");

    private Reply page(String path, String ua) {
        if (path.startsWith("/img/")) {
            return image(path);
        }
        if (ua != null && minimumBuild > 0) {
            Matcher m = BUILD.matcher(ua);
            if (!m.find() || Integer.parseInt(m.group(1)) < minimumBuild) {
                return status(499);
            }
        }
        if (!path.startsWith("/game/") && !path.equals("/apps") && !path.equals("/")) {
            return status(404);
        }
        String name = path.equals("/") ? "owner" : path.substring(path.lastIndexOf('/') + 1);
        String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A picture for any /img/ path: a square in a colour taken from its name. */
    private Reply image(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return status(500);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- admin (tests put the server into a state)

    private Reply adminStatus(Map<String, String> req) {
        int forced = Integer.parseInt(req.get("status"));
        if (forced == 0) {
            forcedStatus.remove(req.get("path"));
        } else {
            forcedStatus.put(req.get("path"), forced);
        }
        return json(200, null);
    }

    private Reply adminAccount(Map<String, String> req) {
        Account account = find("authCode", req.get("authCode"));
        if (account == null) {
            return status(404);
        }
        account.status = Integer.parseInt(req.get("status"));
        return json(200, null);
    }

    private Reply adminReset() {
        devices.clear();
        accounts.clear();
        pushTokens.clear();
        forcedStatus.clear();
        orders.clear();
        minimumBuild = 0;
        resetProducts();
        return json(200, null);
    }

    private Reply adminState() {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("devices", new ArrayList<Object>(devices.values()));
        List<Object> list = new ArrayList<Object>();
        for (Account account : accounts.values()) {
            Map<String, Object> a = accountFields(account);
            a.put("balance", account.balance);
            a.put("history", account.history);
            list.add(a);
        }
        state.put("accounts", list);
        state.put("pushTokens", new ArrayList<Object>(pushTokens.values()));
        return json(200, state);
    }
}

// Stand-in of the cloud server the app talks to: a small in-memory HTTP/JSON server (accounts, cards, folders, beacons, push, content).
package mobi.valdalia.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CloudServer {

    public static final String AUTH_USER = "bcb";
    public static final String AUTH_PASS = "bcb-cloud";
    public static final String API_KEY = "bcb-android-key";
    private static final long MONTH = 30L * 24 * 3600 * 1000;
    private static final Charset UTF8 = Charset.forName("UTF-8"), BYTES = Charset.forName("ISO-8859-1");
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");

    private static class User { long userId; String login, password, socialType, socialId; Account account; List<Account> companies = new ArrayList<>(); }
    private static class Account { long accountId, validTo; boolean autoRenewing; String name; }
    private static class Card { long id, ownerId, updateDate; String cloudId, externalId, cardType, firstName, lastName; byte[] bc; }
    private static class Entry { long accountId, created, changed; Card card; boolean ocr, scanned, deleted; Long receivedDate, googleContactId; }
    private static class Folder { long folderId, userId; String name; List<Object[]> cards = new ArrayList<>(); }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String context;
    private final Gson gson = new Gson();
    private long lastTick, nextId = 1;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> nonces = new HashMap<>(), nonceTokens = new HashMap<>();
    private final Map<String, User> purchases = new HashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Folder> folders = new ArrayList<>();
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<String, Set<String>> deviceCards = new HashMap<>();
    private final Map<String, Card> beacons = new LinkedHashMap<>();
    private final Map<String, String[]> contents = new HashMap<>();

    private CloudServer(int port, String contextPath) throws IOException {
        context = contextPath;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static CloudServer start(int port, String contextPath) throws IOException {
        return new CloudServer(port, contextPath);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // --- test side

    public synchronized void linkBeacon(int major, int minor, String cloudId) {
        beacons.put(major + ":" + minor, cards.get(cloudId));
    }

    // A beacon of this user's account: linked to a card the user owns.
    public synchronized void linkBeacon(String login, int major, int minor, String cloudId) {
        linkBeacon(major, minor, cloudId);
        for (User u : users) {
            if (login.equals(u.login)) {
                cards.get(cloudId).ownerId = u.userId;
            }
        }
    }

    public synchronized void putContent(long contentId, String title, String content) {
        contents.put(Long.toString(contentId), new String[]{title, content});
    }

    public synchronized String addCard(String externalId, byte[] bcFile) {
        Card c = newCard(0);
        c.externalId = externalId;
        c.cardType = "PERSONAL";
        c.bc = bcFile;
        c.updateDate = tick();
        return c.cloudId;
    }

    public synchronized String cloudIdOf(String externalId) {
        Card c = latest(externalId);
        return c != null ? c.cloudId : null;
    }

    public synchronized long addFolder(String login, String name, String... cloudIds) {
        Folder f = new Folder();
        f.folderId = nextId++;
        for (User u : users) {
            if (login.equals(u.login)) {
                f.userId = u.userId;
            }
        }
        f.name = name;
        for (String cloudId : cloudIds) {
            f.cards.add(new Object[]{nextId++, cards.get(cloudId), tick()});
        }
        folders.add(f);
        return f.folderId;
    }

    // What this device (its ANDROID_ID) registered for push (token, userId...), or null.
    public synchronized Map<String, String> device(String registrationId) {
        Map<String, String> d = devices.get(registrationId);
        return d != null ? new HashMap<>(d) : null;
    }

    // The externalIds of the cards this device is associated with.
    public synchronized Set<String> deviceCards(String registrationId) {
        return new HashSet<>(deviceCards.getOrDefault(registrationId, new HashSet<String>()));
    }

    // A company's employee account for the user of this login (made with this password hash when new).
    public synchronized long addEmployee(String login, String password, String company) {
        User user = null;
        for (User u : users) {
            user = login.equals(u.login) ? u : user;
        }
        if (user == null) {
            user = new User();
            user.userId = nextId++;
            user.login = login;
            user.password = password;
            users.add(user);
        }
        Account a = new Account();
        a.accountId = nextId++;
        a.validTo = Long.MAX_VALUE;
        a.name = company;
        user.companies.add(a);
        return a.accountId;
    }

    // Sessions end as on a server restart: the next call answers 1002.
    public synchronized void endSessions() {
        sessions.clear();
    }

    // --- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith(context + "/") && path.endsWith(".json")) {
                    api(ex, path.substring(context.length()), body);
                } else if (path.startsWith("/cloud/")) {
                    file(ex, path.substring("/cloud/".length()));
                } else {
                    send(ex, 404, null, new byte[0]);
                }
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, byte[] body) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString((AUTH_USER + ":" + AUTH_PASS).getBytes(UTF8));
        if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cloud\"");
            send(ex, 401, null, new byte[0]);
            return;
        }
        Map<String, Object> r;
        if (!API_KEY.equals(ex.getRequestHeaders().getFirst("API-Key"))) {
            r = error("1006");
        } else {
            try {
                r = call(ex, path, params(ex, body));
            } catch (RuntimeException e) {
                r = error("1005");
                r.put("errorDesc", e.toString());
            }
        }
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(r).getBytes(UTF8));
    }

    private Map<String, Object> call(HttpExchange ex, String path, Map<String, String> p) {
        switch (path) {
            case "/cloud/registerPersonalAccount.json":
                return register(ex, p);
            case "/cloud/users/login.json":
                return login(ex, p);
            case "/cloud/sync/initPurchase.json":
                return initPurchase(p);
            case "/cloud/sync/getCardsForDevice.json":
                return cardsForDevice(p.get("registrationId"));
            case "/cloud/sync/isBusinessCardInCloud.json":
                return inCloud(p.get("externalId"));
            case "/cloud/sync/getBusinessCardForBeacon.json":
                return beaconCards(p.get("beacons"));
            case "/news/getContentById.json":
                return content(p.get("contentId"));
            case "/communication/registerDeviceForPushNotifications.json":
                return registerDevice(p);
            case "/cloud/notifications/registerDeviceCardAssociation.json":
                return associate(p, true);
            case "/cloud/notifications/unregisterDeviceCardAssociation.json":
                return associate(p, false);
        }
        Matcher m = SESSION.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        User u = m.find() ? sessions.get(m.group(1)) : null;
        if (u == null) {
            return error("1002");
        }
        switch (path) {
            case "/cloud/users/profile.json":
                return profile(u);
            case "/cloud/addPersonalAccount.json":
                String err = pay(p, u);
                return err != null ? error(err) : profile(u);
            case "/cloud/sync/updatePurchase.json":
                return nonceTokens.containsKey(p.get("nonce")) ? ok() : error("1005");
            case "/cloud/sync/uploadBusinessCard.json":
                return upload(u, p);
            case "/cloud/sync/addBusinessCardToContacts.json":
                return addToContacts(u, p);
            case "/cloud/sync/checkBusinessCardVersion.json":
                Card c = cards.get(p.get("cloudId"));
                return c != null && c.updateDate > lng(p.get("updateDate")) ? error("CARD_UPDATED") : ok();
            case "/cloud/sync/deleteBusinessCard.json":
                return delete(u, p.get("cloudId"));
            case "/cloud/sync/changeBusinessCardAccount.json":
                return changeAccount(u, p);
            case "/cloud/sync/syncBusinessCards.json":
                return sync(u, lng(p.get("lastSyncDate")));
            case "/cloud/sync/downloadFolders.json":
                return downloadFolders(u, lng(p.get("timestamp")));
            case "/cloud/sync/getMyBeacons.json":
                return myBeacons(u);
        }
        return error("404");
    }

    // --- accounts and purchases

    private Map<String, Object> register(HttpExchange ex, Map<String, String> p) {
        User u = new User();
        if (p.containsKey("socialId")) {
            if (!p.containsKey("token")) {
                return error("1008");
            }
            if (social(p) != null) {
                return error("2004");
            }
            u.socialId = p.get("socialId");
            u.socialType = p.get("socialType");
        } else {
            if (!p.containsKey("email") || !p.containsKey("password")) {
                return error("1005");
            }
            for (User other : users) {
                if (p.get("email").equalsIgnoreCase(other.login)) {
                    return error("2003");
                }
            }
            u.login = p.get("email");
            u.password = p.get("password");
        }
        String err = pay(p, u);
        if (err != null) {
            return error(err);
        }
        u.userId = nextId++;
        users.add(u);
        return startSession(ex, u);
    }

    private Map<String, Object> login(HttpExchange ex, Map<String, String> p) {
        User u = null;
        if (p.containsKey("socialId")) {
            if (!p.containsKey("token")) {
                return error("1008");
            }
            u = social(p);
        } else {
            for (User other : users) {
                if (other.login != null && other.login.equalsIgnoreCase(p.get("j_username")) && other.password.equals(p.get("j_password"))) {
                    u = other;
                }
            }
        }
        return u != null ? startSession(ex, u) : error("1003");
    }

    private User social(Map<String, String> p) {
        for (User u : users) {
            if (p.get("socialId").equals(u.socialId) && p.get("socialType").equals(u.socialType)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> startSession(HttpExchange ex, User u) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, u);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=" + (context.isEmpty() ? "/" : context));
        return profile(u);
    }

    private Map<String, Object> initPurchase(Map<String, String> p) {
        if (!p.containsKey("productId")) {
            return error("1005");
        }
        String nonce = UUID.randomUUID().toString();
        nonces.put(nonce, p.get("productId"));
        Map<String, Object> r = ok();
        r.put("nonce", nonce);
        return r;
    }

    // Accepts only a paid purchase whose developer payload is a nonce this server issued for its product.
    private String pay(Map<String, String> p, User u) {
        JsonObject d;
        try {
            d = new JsonParser().parse(p.get("purchaseData")).getAsJsonObject();
        } catch (RuntimeException e) {
            return "1005";
        }
        String nonce = text(d, "developerPayload"), token = text(d, "purchaseToken");
        if (nonce == null || token == null || !p.containsKey("signature") || !"0".equals(text(d, "purchaseState"))
                || nonces.get(nonce) == null || !nonces.get(nonce).equals(text(d, "productId")) || !token.equals(nonceTokens.getOrDefault(nonce, token))) {
            return "1005";
        }
        if (purchases.containsKey(token) && purchases.get(token) != u) {
            return "1009";
        }
        nonceTokens.put(nonce, token);
        purchases.put(token, u);
        if (u.account == null) {
            u.account = new Account();
            u.account.accountId = nextId++;
        }
        u.account.validTo = Math.max(u.account.validTo, System.currentTimeMillis() + MONTH);
        u.account.autoRenewing = "true".equals(text(d, "autoRenewing"));
        return null;
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> r = ok();
        r.put("user", map("userId", u.userId, "login", u.login, "accountNonExpired", true, "accountNonLocked", true, "credentialsNonExpired", true));
        Account a = u.account;
        if (a != null) {
            boolean valid = valid(a);
            r.put("personalAccount", map("accountId", a.accountId, "accountType", "PERSONAL",
                    "accountName", u.login != null ? u.login : u.socialType, "active", true, "valid", valid, "ownerId", u.userId,
                    "canEdit", true, "canDelete", true, "canCreate", valid, "validToDate", a.validTo,
                    "nextPaymentDate", a.autoRenewing ? a.validTo : null));
        }
        List<Object> companies = new ArrayList<>();
        for (Account c : u.companies) {
            companies.add(map("accountId", c.accountId, "accountType", "COMPANY", "accountName", c.name, "companyName", c.name,
                    "active", true, "valid", true, "ownerId", 0, "canEdit", false, "canDelete", false, "canCreate", true));
        }
        r.put("adminAccounts", new ArrayList<>());
        r.put("employeeAccounts", companies);
        return r;
    }

    private static boolean valid(Account a) {
        return a.validTo > System.currentTimeMillis();
    }

    // --- cards

    private Map<String, Object> upload(User u, Map<String, String> p) {
        if (!usable(u, p.get("accountId"))) {
            return error("1001");
        }
        if (!p.containsKey("bcFile")) {
            return error("1005");
        }
        Card c = cards.get(p.get("cloudId"));
        if (c != null && c.ownerId != u.userId && entry(u, c) == null) {
            return error("1001");
        }
        if (c == null) {
            c = newCard(u.userId);
            c.cardType = p.get("cardType");
        }
        c.externalId = p.get("externalId");
        c.firstName = p.get("firstName");
        c.lastName = p.get("lastName");
        c.bc = p.get("bcFile").getBytes(BYTES);
        c.updateDate = tick();
        put(u, c, p);
        Map<String, Object> r = ok();
        r.put("cloudId", c.cloudId);
        r.put("updateDate", c.updateDate);
        return r;
    }

    private Map<String, Object> addToContacts(User u, Map<String, String> p) {
        Card c = cards.get(p.get("cloudId"));
        if (!usable(u, p.get("accountId"))) {
            return error("1001");
        }
        if (c == null) {
            return error("2001");
        }
        put(u, c, p);
        return ok();
    }

    private void put(User u, Card c, Map<String, String> p) {
        Entry e = entry(u, c);
        if (e == null) {
            e = new Entry();
            e.card = c;
            e.accountId = lng(p.get("accountId"));
            e.created = tick();
            entries.add(e);
        }
        e.ocr = Boolean.parseBoolean(p.get("ocr"));
        e.scanned = Boolean.parseBoolean(p.get("scanned"));
        e.receivedDate = p.containsKey("receivedDate") ? lng(p.get("receivedDate")) : null;
        e.googleContactId = p.containsKey("googleContactId") ? lng(p.get("googleContactId")) : null;
        e.deleted = false;
        e.changed = tick();
    }

    private Map<String, Object> delete(User u, String cloudId) {
        Entry e = entry(u, cards.get(cloudId));
        if (e == null || e.deleted) {
            return error("2001");
        }
        e.deleted = true;
        e.changed = tick();
        return ok();
    }

    private Map<String, Object> changeAccount(User u, Map<String, String> p) {
        Entry e = entry(u, cards.get(p.get("cloudId")));
        if (!usable(u, p.get("accountId"))) {
            return error("1001");
        }
        if (e == null) {
            return error("2001");
        }
        e.accountId = lng(p.get("accountId"));
        e.changed = tick();
        return ok();
    }

    private Map<String, Object> sync(User u, long since) {
        List<Object> added = new ArrayList<>(), updated = new ArrayList<>(), deleted = new ArrayList<>();
        for (Entry e : entries) {
            if (account(u, e.accountId) != null && Math.max(e.changed, e.card.updateDate) > since) {
                if (!e.deleted) {
                    (e.created > since ? added : updated).add(cardJson(e.card, e));
                } else if (e.created <= since) {
                    deleted.add(cardJson(e.card, e));
                }
            }
        }
        Map<String, Object> r = ok();
        r.put("newBusinessCards", added);
        r.put("updatedBusinessCards", updated);
        r.put("deletedBusinessCards", deleted);
        r.put("syncDate", tick());
        return r;
    }

    private Map<String, Object> inCloud(String externalId) {
        Card c = latest(externalId);
        Map<String, Object> r = ok();
        if (c != null) {
            r.put("cloudId", c.cloudId);
            r.put("updateDate", c.updateDate);
        }
        return r;
    }

    private Map<String, Object> cardsForDevice(String registrationId) {
        List<Object> list = new ArrayList<>();
        for (String externalId : deviceCards.getOrDefault(registrationId, new HashSet<String>())) {
            Card c = latest(externalId);
            if (c != null) {
                list.add(cardJson(c, null));
            }
        }
        Map<String, Object> r = ok();
        r.put("cards", list);
        return r;
    }

    private Map<String, Object> cardJson(Card c, Entry e) {
        return map("cloudId", c.cloudId, "externalId", c.externalId, "bcUrl", c.cloudId + ".bc", "frontBitmapUrl", c.cloudId + "/front",
                "ownerId", c.ownerId, "cardType", c.cardType, "updateDate", c.updateDate,
                "accountId", e != null ? e.accountId : null, "deleted", e != null && e.deleted, "ocr", e != null && e.ocr,
                "scanned", e != null && e.scanned, "receivedDate", e != null ? e.receivedDate : null);
    }

    private Card newCard(long ownerId) {
        Card c = new Card();
        c.id = nextId++;
        c.ownerId = ownerId;
        c.cloudId = UUID.randomUUID().toString().replace("-", "");
        cards.put(c.cloudId, c);
        return c;
    }

    private Card latest(String externalId) {
        Card found = null;
        for (Card c : cards.values()) {
            if (c.externalId != null && c.externalId.equals(externalId) && (found == null || c.updateDate > found.updateDate)) {
                found = c;
            }
        }
        return found;
    }

    private Entry entry(User u, Card c) {
        for (Entry e : entries) {
            if (e.card == c && account(u, e.accountId) != null) {
                return e;
            }
        }
        return null;
    }

    private static boolean usable(User u, String accountId) {
        Account a = account(u, lng(accountId));
        return a != null && valid(a);
    }

    private static Account account(User u, long accountId) {
        for (Account a : u.companies) {
            if (a.accountId == accountId) {
                return a;
            }
        }
        return u.account != null && u.account.accountId == accountId ? u.account : null;
    }

    // --- folders, beacons, devices, content

    private Map<String, Object> downloadFolders(User u, long since) {
        List<Object> list = new ArrayList<>(), links = new ArrayList<>();
        for (Folder f : folders) {
            if (f.userId == u.userId) {
                list.add(map("folderId", f.folderId, "name", f.name, "userId", f.userId, "deleted", false));
                for (Object[] l : f.cards) {
                    Card c = (Card) l[1];
                    if ((Long) l[2] > since) {
                        links.add(map("folderCardId", l[0], "folderId", f.folderId, "cardId", c.id, "userId", f.userId,
                                "timestamp", l[2], "deleted", false, "externalId", c.externalId));
                    }
                }
            }
        }
        Map<String, Object> r = ok();
        r.put("folders", list);
        r.put("folderCards", links);
        return r;
    }

    private Map<String, Object> beaconCards(String json) {
        List<Object> list = new ArrayList<>();
        for (JsonElement b : new JsonParser().parse(json).getAsJsonArray()) {
            int major = b.getAsJsonObject().get("major").getAsInt(), minor = b.getAsJsonObject().get("minor").getAsInt();
            Card c = beacons.get(major + ":" + minor);
            if (c != null) {
                Map<String, Object> card = cardJson(c, null);
                card.put("major", major);
                card.put("minor", minor);
                list.add(card);
            }
        }
        Map<String, Object> r = ok();
        r.put("cards", list);
        return r;
    }

    private Map<String, Object> myBeacons(User u) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Card> b : beacons.entrySet()) {
            Card c = b.getValue();
            if (c.ownerId == u.userId) {
                String[] mm = b.getKey().split(":");
                String name = ((c.firstName != null ? c.firstName : "") + " " + (c.lastName != null ? c.lastName : "")).trim();
                list.add(map("name", name, "major", Integer.parseInt(mm[0]), "minor", Integer.parseInt(mm[1])));
            }
        }
        Map<String, Object> r = ok();
        r.put("beacons", list);
        return r;
    }

    private Map<String, Object> registerDevice(Map<String, String> p) {
        if (!p.containsKey("registrationId") || !p.containsKey("token")) {
            return error("1005");
        }
        Map<String, String> old = devices.get(p.get("registrationId"));
        p.put("deviceId", old != null ? old.get("deviceId") : Long.toString(nextId++));
        devices.put(p.get("registrationId"), p);
        Map<String, Object> r = ok();
        r.put("deviceId", lng(p.get("deviceId")));
        return r;
    }

    private Map<String, Object> associate(Map<String, String> p, boolean register) {
        if (!p.containsKey("registrationId") || !p.containsKey("externalId") || register && !p.containsKey("token")) {
            return error("1005");
        }
        Set<String> set = deviceCards.computeIfAbsent(p.get("registrationId"), k -> new HashSet<>());
        if (register) {
            set.add(p.get("externalId"));
        } else {
            set.remove(p.get("externalId"));
        }
        return ok();
    }

    private Map<String, Object> content(String id) {
        String[] c = contents.get(id);
        if (c == null) {
            return error("2001");
        }
        Map<String, Object> r = ok();
        r.put("content", map("contentId", lng(id), "title", c[0], "content", c[1]));
        return r;
    }

    // --- card files: <cloudId>.bc, <cloudId>/front, <cloudId>.html

    private void file(HttpExchange ex, String name) throws IOException {
        Card c = cards.get(name.replaceAll("(\\.bc|\\.html|/front)$", ""));
        byte[] front = c != null && name.endsWith("/front") ? front(c.bc) : null;
        if (c != null && name.endsWith(".bc")) {
            send(ex, 200, "application/bc", c.bc);
        } else if (c != null && name.endsWith(".html")) {
            String html = "<html><body><img src=\"" + c.cloudId + "/front\"/><p><a href=\"" + c.cloudId + ".bc\">" + c.cloudId + ".bc</a></p></body></html>";
            send(ex, 200, "text/html; charset=UTF-8", html.getBytes(UTF8));
        } else if (front != null) {
            send(ex, 200, front[0] == (byte) 0x89 ? "image/png" : "image/jpeg", front);
        } else {
            send(ex, 404, null, new byte[0]);
        }
    }

    // The card's picture in its archive: the file "bitmap", else its first image.
    private static byte[] front(byte[] bc) throws IOException {
        byte[] image = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bc))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName().substring(e.getName().lastIndexOf('/') + 1).toLowerCase();
                if (n.equals("bitmap")) {
                    return readAll(zip);
                }
                if (image == null && n.matches(".*\\.(jpe?g|png)")) {
                    image = readAll(zip);
                }
            }
        }
        return image;
    }

    // --- helpers

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && b.find()) {
            String s = new String(body, BYTES), delim = "\r\n--" + b.group(1);
            s = "\r\n" + s;
            for (int i = s.indexOf(delim), next; i >= 0 && !s.startsWith("--", i + delim.length()); i = next) {
                next = s.indexOf(delim, i + delim.length());
                String part = s.substring(i + delim.length() + 2, next);
                int h = part.indexOf("\r\n\r\n");
                String head = part.substring(0, h), data = part.substring(h + 4);
                Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                if (n.find() && !data.isEmpty()) {
                    p.put(n.group(1), head.contains("filename=") ? data : new String(data.getBytes(BYTES), UTF8));
                }
            }
        } else {
            form(new String(body, UTF8), p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null) {
            return;
        }
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0 && e < kv.length() - 1) {
                p.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long lng(String s) {
        return s != null ? Long.parseLong(s) : 0;
    }

    private long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok() {
        return error("0");
    }

    private static Map<String, Object> error(String code) {
        return map("errorCode", code);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }
}

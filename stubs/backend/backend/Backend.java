/*
 * Each exchange goes through handle. It reads query, urlencoded and multipart fields into a Req,
 * routes the Req while holding the Backend's lock, and writes the Reply either as JSON in a
 * status, message and value envelope or as JPEG bytes. route first serves the calls that need no
 * auth id, then finds the caller in the token map, then serves the calls on the caller's own data.
 * After those it serves the calls that need a folder the caller belongs to, and ends in 404.
 * Accounts, photos, comments and notes all take ids from the one counter nextId, so ids never
 * repeat across kinds and rise with time. The paging by last id depends on that.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's own server, which can't be had: a small working replacement, in memory,
 * on a free local port. It serves every path of apis.NewWebServiceApi under /api/, the photo
 * upload (/api/photo/upload) and the photo download and preview (/api/Photo, /api/Photo/preview).
 * Every reply is computed from what was sent before: accounts and their auth ids, verification
 * codes (printed to the log, kept in {@link #codes}), folders with members and permissions, photos
 * kept as the uploaded bytes, likes, comments, notifications, invite links and space usage.
 * A wrong or missing AUTHID answers 401 (400 on the upload, as the app expects there).
 */
public class Backend {

    public static final int PAGE = 10;
    public static final long SPACE_MB = 1024;
    public static final int PLAN_DAYS = 365;
    public static final String LINK_BASE = "https://api-host.example/grouplink/";

    /** The version that the version check answers; the app's own by default. */
    public String androidVersion = "1.0.7";
    public boolean forceUpdate = false;
    public final Map<String, String> codes = new HashMap<>();
    /** How many times a photo was sent whole (downloads and zoom), not as a preview. */
    public int photosSent;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> mobileGuids = new HashMap<>();
    private final List<Album> albums = new ArrayList<>();
    private final List<Pic> pics = new ArrayList<>();
    private final List<Remark> remarks = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private int nextId = 1;

    static class Account {
        int id;
        String name = "", family = "", email = "", mobile = "", password = "", gender = "0", picture = "";
        int pictureId;
        boolean originalUploadQuality;
        long created = System.currentTimeMillis(), lastVisit = created;
        Map<String, Boolean> notif = new LinkedHashMap<>();
    }

    static class Album {
        String guid, name, description = "", invite, coverPhotoId;
        int ownerId;
        boolean allowUpload = true, allowComment = true, allowEditAlbum, allowAddMember = true;
        long changed = System.currentTimeMillis();
        Map<Integer, Membership> members = new LinkedHashMap<>();
    }

    static class Membership {
        boolean notificationStatus = true;
        int seenNoteId;
    }

    static class Pic {
        int id, ownerId;
        String guid, name;
        byte[] bytes;
        long created = System.currentTimeMillis();
        Set<Integer> likers = new LinkedHashSet<>();
    }

    static class Remark {
        int id, photoId, ownerId;
        String body;
        long created = System.currentTimeMillis();
    }

    static class Note {
        int id, userId;
        String guid, type, title;
        long created = System.currentTimeMillis();
        List<Integer> photoIds = new ArrayList<>(), newUserIds = new ArrayList<>();
    }

    /** A request's fields (query, form or multipart) and its raw body. */
    static class Req {
        String method, path;
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        byte[] body = new byte[0];

        String get(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }
    }

    /** A reply: an HTTP status and a JSON body, or raw bytes. */
    static class Reply {
        int code = 200;
        Object json;
        byte[] bytes;
    }

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's URL setting (system property axbox.server) points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend().start();
        System.out.println("backend at " + backend.url());
    }

    /** Makes an account as sign-up would and returns a signed-in auth id for it. */
    public synchronized String addAccount(String name, String family, String email, String mobile, String password) {
        Account account = new Account();
        account.id = nextId++;
        account.name = name;
        account.family = family;
        account.email = email;
        account.mobile = mobile;
        account.password = password;
        accounts.add(account);
        return (String) session(account).get("authId");
    }

    // ------------------------------ HTTP ------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = read(exchange);
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply();
            reply.code = 500;
            reply.json = result(0, String.valueOf(e), null);
        }
        byte[] out = reply.bytes != null ? reply.bytes : gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "").replaceFirst("^/", "");
        parseForm(exchange.getRequestURI().getRawQuery(), req.fields);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        }
        req.body = buffer.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(req.body, StandardCharsets.UTF_8), req.fields);
        else if (type != null && type.startsWith("multipart/form-data"))
            parseMultipart(req, type.substring(type.indexOf("boundary=") + 9));
        return req;
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(Req req, String boundary) {
        byte[] body = req.body;
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, mark, 0);
        while (pos >= 0) {
            int start = pos + mark.length + 2;
            int next = indexOf(body, mark, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = between(headers, "name=\"", "\"");
            String fileName = between(headers, "filename=\"", "\"");
            if (fileName != null) {
                req.files.put(name, content);
                req.fileNames.put(name, fileName);
            } else {
                req.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String between(String text, String from, String to) {
        int a = text.indexOf(from);
        if (a < 0) return null;
        a += from.length();
        return text.substring(a, text.indexOf(to, a));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, Object> result(int status, String message, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status);
        map.put("message", message);
        map.put("value", value);
        return map;
    }

    private static Reply ok(Object value) {
        Reply reply = new Reply();
        reply.json = result(1, "", value);
        return reply;
    }

    private static Reply refuse(String message) {
        Reply reply = new Reply();
        reply.json = result(0, message, null);
        return reply;
    }

    private static Reply status(int code) {
        Reply reply = new Reply();
        reply.code = code;
        reply.json = result(0, "HTTP " + code, null);
        return reply;
    }

    // ------------------------------ Routes ------------------------------

    private Reply route(Req req) {
        String p = req.path;
        switch (p) {
            case "app/version":
                // An auth id that was signed out or never given out has expired.
                return req.get("AUTHID").isEmpty() || tokens.containsKey(req.get("AUTHID")) ? version() : status(401);
            case "user/isMobileExists": return ok(byMobile(req.get("mobile")) != null);
            case "user/requestVerifyCode": return requestCode(req);
            case "user/verifyMobileNumber": return verifyCode(req);
            case "user/signIn": return signIn(req);
            case "user/signUp": return signUp(req);
            case "user/forgotPassword": return forgotPassword(req);
            case "Photo/preview": return photoBytes(req, false);
        }
        Account me = tokens.get(req.get("AUTHID"));
        if (p.equals("photo/upload") && me == null) return status(400);
        if (me == null) return status(401);
        me.lastVisit = System.currentTimeMillis();
        if (p.startsWith("photo/comment/") && req.method.equals("DELETE"))
            return deleteComment(me, Integer.parseInt(p.substring("photo/comment/".length())));
        switch (p) {
            case "Photo": return photoBytes(req, true);
            case "user/signOut": tokens.remove(req.get("AUTHID")); return ok(null);
            case "user/details": return ok(user(me));
            case "user/FirebaseToken": return ok(null);
            case "user/editName": return editName(me, req);
            case "user/editMobile": return editMobile(me, req);
            case "user/editEmail": return editEmail(me, req);
            case "user/changePassword": return changePassword(me, req);
            case "user/notificationStatus": return notificationStatus(me, req);
            case "user/uploadQuality": me.originalUploadQuality = Boolean.parseBoolean(req.get("status")); return ok(null);
            case "user/affiliate": return affiliate(me);
            case "user/spaceUsageAndSubscriptionPlan": return subscription(me);
            case "albums": return albums(me, req);
            case "albums/create": return createAlbum(me, req);
            case "albums/addMemberByGuid": return join(me, req);
            case "PhotoEntity": return photoEntity(me, req);
            case "albums/deletePhotos": return deletePhotos(me, req);
            case "photo/like": return like(me, req);
            case "photo/likes": return likes(me, req);
            case "photo/comments": return comments(me, req);
            case "photo/comment": return postComment(me, req);
            case "photo/upload": return upload(me, req);
        }
        Album album = album(req.get("guid"));
        if (album == null) return refuse("This folder doesn't exist.");
        if (!album.members.containsKey(me.id)) return refuse("You aren't a member of this folder.");
        boolean admin = album.ownerId == me.id;
        switch (p) {
            case "albums/details": return ok(folder(album, me));
            case "albums/rename":
            case "albums/description":
            case "albums/editCover":
                if (!admin && !album.allowEditAlbum) return refuse("You may not edit this folder.");
                if (p.equals("albums/rename")) {
                    if (req.get("name").trim().isEmpty()) return refuse("The name is empty.");
                    album.name = req.get("name");
                } else if (p.equals("albums/description")) {
                    album.description = req.get("description");
                } else {
                    Pic pic = pic(req.get("photoId"));
                    if (pic == null || !pic.guid.equals(album.guid)) return refuse("This photo doesn't exist.");
                    album.coverPhotoId = String.valueOf(pic.id);
                    note(album, me, "changeCover", full(me) + " changed the cover", Arrays.asList(pic.id), null);
                }
                album.changed = System.currentTimeMillis();
                return ok(null);
            case "albums/DeleteAlbum":
                if (!admin) return refuse("Only the folder's owner may delete it.");
                albums.remove(album);
                return ok(null);
            case "albums/notificationStatus":
                album.members.get(me.id).notificationStatus = Boolean.parseBoolean(req.get("status"));
                return ok(inviteUrl(album));
            case "albums/allowUpload":
            case "albums/allowComment":
            case "albums/allowEditAlbum":
            case "albums/allowAddMember":
                if (!admin) return refuse("Only the folder's owner may change this.");
                boolean on = Boolean.parseBoolean(req.get("status"));
                if (p.endsWith("Upload")) album.allowUpload = on;
                else if (p.endsWith("Comment")) album.allowComment = on;
                else if (p.endsWith("EditAlbum")) album.allowEditAlbum = on;
                else album.allowAddMember = on;
                return ok(inviteUrl(album));
            case "albums/members": return members(album, req);
            case "albums/deleteMembers": return deleteMembers(me, album, req);
            case "albums/resetInviteGuid":
                if (!admin && !album.allowAddMember) return refuse("You may not invite people to this folder.");
                album.invite = UUID.randomUUID().toString().replace("-", "");
                note(album, me, "invitation", full(me) + " made a new invite link", null, null);
                return ok(inviteUrl(album));
            case "albums/userStatus": return userStatus(album, req);
            case "albums/notifications": return notifications(me, album, req);
            case "albums/photos": return photos(me, album, req);
        }
        return status(404);
    }

    // ------------------------------ Accounts ------------------------------

    private Reply version() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("androidVersion", androidVersion);
        value.put("androidUpdateDescription", "");
        value.put("androidUrl", LINK_BASE.replace("grouplink/", "download"));
        value.put("androidForceUpdate", forceUpdate);
        return ok(value);
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts) if (!mobile.isEmpty() && a.mobile.equals(mobile)) return a;
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) if (!email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account account(int id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    private Reply requestCode(Req req) {
        String mobile = req.get("mobile");
        if (!mobile.matches("\\d{10,11}")) return refuse("The mobile number is not valid.");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": your verification code is " + code);
        return ok(null);
    }

    private Reply verifyCode(Req req) {
        String mobile = req.get("mobile");
        String code = codes.get(mobile);
        if (code == null || !code.equals(req.get("verifyCode"))) return refuse("The code is wrong.");
        codes.remove(mobile);
        String guid = UUID.randomUUID().toString();
        mobileGuids.put(guid, mobile);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("mobileGuid", guid);
        value.put("mobileVerified", byMobile(mobile) != null);
        return ok(value);
    }

    private Reply signIn(Req req) {
        Account account;
        String verifiedMobile = mobileGuids.get(req.get("mobileGuid"));
        if (!req.get("userName").isEmpty()) {
            account = byEmail(req.get("userName"));
            if (account == null || !account.password.equals(req.get("password"))) return refuse("The email or password is wrong.");
            // Signing in by email with a verified number joins that number to the account.
            if (verifiedMobile != null) account.mobile = verifiedMobile;
        } else if (!req.get("mobile").isEmpty()) {
            account = byMobile(req.get("mobile"));
            if (account == null || account.password.isEmpty() || !account.password.equals(req.get("password")))
                return refuse("The mobile number or password is wrong.");
        } else {
            // A mobile guid authorizes this sign-in; an unknown one has expired.
            if (verifiedMobile == null) return status(401);
            account = byMobile(verifiedMobile);
            if (account == null) return refuse("This number has no account.");
        }
        return ok(session(account));
    }

    private Map<String, Object> session(Account account) {
        String authId = UUID.randomUUID().toString();
        tokens.put(authId, account);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("authId", authId);
        value.put("sessionId", UUID.randomUUID().toString());
        value.put("user", user(account));
        return value;
    }

    private Reply signUp(Req req) {
        if (req.get("name").trim().isEmpty() || req.get("email").trim().isEmpty() || req.get("password").length() < 6)
            return refuse("Name, email and a password of six or more characters are needed.");
        if (byEmail(req.get("email")) != null) return refuse("This email has an account already.");
        Account account = new Account();
        account.id = nextId++;
        account.name = req.get("name");
        account.family = req.get("family");
        account.email = req.get("email");
        account.password = req.get("password");
        account.gender = req.get("gender").isEmpty() ? "0" : req.get("gender");
        String mobile = mobileGuids.get(req.get("mobileGuid"));
        if (mobile != null) account.mobile = mobile;
        accounts.add(account);
        return ok(session(account));
    }

    private Reply forgotPassword(Req req) {
        Account account = byEmail(req.get("email"));
        if (account == null) return refuse("No account has this email.");
        System.out.println("Mail to " + account.email + ": your password is " + account.password);
        return ok(account.email);
    }

    private Reply editName(Account me, Req req) {
        if (req.get("firstName").trim().isEmpty()) return refuse("The name is empty.");
        me.name = req.get("firstName");
        me.family = req.get("lastName");
        return ok(null);
    }

    private Reply editMobile(Account me, Req req) {
        Account other = byMobile(req.get("mobile"));
        if (!req.get("mobile").matches("\\d{10,11}")) return refuse("The mobile number is not valid.");
        if (other != null && other != me) return refuse("This number has an account already.");
        me.mobile = req.get("mobile");
        return ok(null);
    }

    private Reply editEmail(Account me, Req req) {
        Account other = byEmail(req.get("email"));
        if (!req.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refuse("The email is not valid.");
        if (other != null && other != me) return refuse("This email has an account already.");
        me.email = req.get("email");
        return ok(null);
    }

    private Reply changePassword(Account me, Req req) {
        if (!me.password.equals(req.get("oldPassword"))) return refuse("The old password is wrong.");
        if (req.get("newPassword").length() < 6) return refuse("The new password is too short.");
        me.password = req.get("newPassword");
        return ok(null);
    }

    private static final String[] NOTIF = {"notifEmailPostPhoto", "notifMobilePostPhoto", "notifEmailAddMember", "notifMobileAddMember",
            "notifEmailComment", "notifMobileComment", "notifEmailLike", "notifMobileLike"};

    private Reply notificationStatus(Account me, Req req) {
        Map<String, Object> value = new LinkedHashMap<>();
        for (String key : NOTIF) {
            String sent = req.fields.get(Character.toUpperCase(key.charAt(0)) + key.substring(1));
            if (req.method.equals("POST") && sent != null) me.notif.put(key, Boolean.parseBoolean(sent));
            value.put(key, me.notif.containsKey(key) ? me.notif.get(key) : true);
        }
        return req.method.equals("POST") ? ok(null) : ok(value);
    }

    private Reply affiliate(Account me) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("inviteUrlAxbox", LINK_BASE.replace("grouplink/", "invite/") + me.id);
        value.put("shareMessageAxbox", full(me) + " invites you to keep and share photos together.");
        return ok(value);
    }

    private Reply subscription(Account me) {
        long bytes = 0;
        for (Pic pic : pics) if (pic.ownerId == me.id) bytes += pic.bytes.length;
        int usedMb = (int) ((bytes + 1024 * 1024 - 1) / (1024 * 1024));
        int daysGone = (int) ((System.currentTimeMillis() - me.created) / 86400000L);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("subscriptionPlan", "Free");
        value.put("spaceProgress", progress(0, (int) SPACE_MB, (int) SPACE_MB - usedMb, usedMb + " MB used", SPACE_MB + " MB",
                (SPACE_MB - usedMb) + " MB free"));
        value.put("dayProgress", progress(0, PLAN_DAYS, PLAN_DAYS - daysGone, day.format(new Date(me.created)),
                day.format(new Date(me.created + PLAN_DAYS * 86400000L)), (PLAN_DAYS - daysGone) + " days left"));
        return ok(value);
    }

    private static Map<String, Object> progress(int start, int end, int remaind, String startLable, String endLable, String remaindLable) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("startValue", start);
        map.put("endValue", end);
        map.put("remaindValue", remaind);
        map.put("startLable", startLable);
        map.put("endLable", endLable);
        map.put("remaindLable", remaindLable);
        return map;
    }

    private Map<String, Object> user(Account a) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", a.id);
        map.put("name", a.name);
        map.put("family", a.family);
        map.put("email", a.email);
        map.put("mobileNumber", a.mobile);
        map.put("gender", a.gender);
        map.put("picture", a.picture);
        map.put("pictureId", a.pictureId);
        map.put("originalUploadQuality", a.originalUploadQuality);
        map.put("hasPassword", !a.password.isEmpty());
        return map;
    }

    private static String full(Account a) {
        return a.name + " " + a.family;
    }

    // ------------------------------ Folders ------------------------------

    private Album album(String guid) {
        for (Album a : albums) if (a.guid.equals(guid)) return a;
        return null;
    }

    private String inviteUrl(Album album) {
        return LINK_BASE + album.invite;
    }

    private Map<String, Object> folder(Album album, Account me) {
        Map<String, Object> map = new LinkedHashMap<>();
        int images = 0;
        for (Pic pic : pics) if (pic.guid.equals(album.guid)) images++;
        Pic cover = pic(album.coverPhotoId);
        int unread = 0;
        Membership membership = album.members.get(me.id);
        for (Note n : notes) if (n.guid.equals(album.guid) && membership != null && n.id > membership.seenNoteId) unread++;
        map.put("id", album.guid);
        map.put("name", album.name);
        map.put("description", album.description);
        map.put("coverUrl", cover == null ? "" : previewUrl(cover));
        map.put("imagesCount", images);
        map.put("membersCount", album.members.size());
        map.put("inviteUrl", inviteUrl(album));
        map.put("newNotifCounts", unread);
        map.put("admin", album.ownerId == me.id);
        map.put("allowUpload", album.allowUpload);
        map.put("allowComment", album.allowComment);
        map.put("allowEditAlbum", album.allowEditAlbum);
        map.put("allowAddMember", album.allowAddMember);
        map.put("notificationStatus", membership != null && membership.notificationStatus);
        return map;
    }

    private Reply albums(Account me, Req req) {
        List<Album> mine = new ArrayList<>();
        for (Album a : albums)
            if (a.members.containsKey(me.id) && a.name.toLowerCase().contains(req.get("searchText").toLowerCase())) mine.add(a);
        mine.sort((x, y) -> Long.compare(y.changed, x.changed));
        int from = 0;
        for (int i = 0; i < mine.size(); i++) if (mine.get(i).guid.equals(req.get("lastAlbumGuid"))) from = i + 1;
        List<Object> page = new ArrayList<>();
        for (int i = from; i < Math.min(mine.size(), from + PAGE); i++) page.add(folder(mine.get(i), me));
        return ok(page);
    }

    private Reply createAlbum(Account me, Req req) {
        if (req.get("name").trim().isEmpty()) return refuse("The folder's name is empty.");
        Album album = new Album();
        album.guid = UUID.randomUUID().toString();
        album.invite = UUID.randomUUID().toString().replace("-", "");
        album.name = req.get("name");
        album.description = req.get("description");
        album.ownerId = me.id;
        album.members.put(me.id, new Membership());
        albums.add(album);
        note(album, me, "createFolder", full(me) + " made the folder " + album.name, null, null);
        album.members.get(me.id).seenNoteId = nextId - 1;
        return ok(folder(album, me));
    }

    private Reply join(Account me, Req req) {
        for (Album album : albums) {
            if (album.invite.equals(req.get("guid"))) {
                if (!album.members.containsKey(me.id)) {
                    album.members.put(me.id, new Membership());
                    note(album, me, "addMember", full(me) + " joined the folder", null, Arrays.asList(me.id));
                }
                return ok(folder(album, me));
            }
        }
        return refuse("This invite link is no longer valid.");
    }

    private Reply members(Album album, Req req) {
        List<Integer> ids = new ArrayList<>(album.members.keySet());
        int from = ids.indexOf(parseInt(req.get("lastMemberId"))) + 1;
        List<Object> page = new ArrayList<>();
        for (int i = from; i < Math.min(ids.size(), from + PAGE); i++) {
            Map<String, Object> member = new LinkedHashMap<>();
            int images = 0;
            for (Pic pic : pics) if (pic.guid.equals(album.guid) && pic.ownerId == ids.get(i)) images++;
            member.put("user", user(account(ids.get(i))));
            member.put("imagesCount", images);
            member.put("admin", album.ownerId == ids.get(i));
            page.add(member);
        }
        return ok(page);
    }

    /** The owner removes members; a member may remove only himself, which is leaving. */
    private Reply deleteMembers(Account me, Album album, Req req) {
        List<Integer> ids = gson.fromJson(new String(req.body, StandardCharsets.UTF_8), new TypeToken<List<Integer>>() { }.getType());
        for (int id : ids) {
            if (id != me.id && album.ownerId != me.id) return refuse("Only the folder's owner may remove members.");
            if (id == album.ownerId && album.ownerId != me.id) return refuse("The owner can't be removed.");
        }
        for (int id : ids) album.members.remove(id);
        if (album.members.isEmpty() || !album.members.containsKey(album.ownerId)) albums.remove(album);
        return ok(album.members.size());
    }

    private Reply userStatus(Album album, Req req) {
        Account user = account(parseInt(req.get("userId")));
        Pic photo = pic(req.get("photoId"));
        if (user == null && photo != null) user = account(photo.ownerId);
        if (user == null) return refuse("This user doesn't exist.");
        int photos = 0, likes = 0, comments = 0;
        for (Pic pic : pics) {
            if (!pic.guid.equals(album.guid)) continue;
            if (pic.ownerId == user.id) photos++;
            if (pic.likers.contains(user.id)) likes++;
            for (Remark r : remarks) if (r.photoId == pic.id && r.ownerId == user.id) comments++;
        }
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("user", user(user));
        value.put("lastVisit", date(user.lastVisit));
        value.put("photosCount", photos);
        value.put("likesCount", likes);
        value.put("commentsCount", comments);
        return ok(value);
    }

    private void note(Album album, Account actor, String type, String title, List<Integer> photoIds, List<Integer> newUserIds) {
        Note note = new Note();
        note.id = nextId++;
        note.guid = album.guid;
        note.userId = actor.id;
        note.type = type;
        note.title = title;
        if (photoIds != null) note.photoIds.addAll(photoIds);
        if (newUserIds != null) note.newUserIds.addAll(newUserIds);
        notes.add(note);
        album.changed = System.currentTimeMillis();
    }

    /** Newest first; listing the first page marks the folder's notifications as seen. */
    private Reply notifications(Account me, Album album, Req req) {
        List<Note> mine = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            int last = parseInt(req.get("lastNotifId"));
            if (n.guid.equals(album.guid) && (last <= 0 || n.id < last)) mine.add(n);
        }
        List<Object> page = new ArrayList<>();
        for (Note n : mine.subList(0, Math.min(PAGE, mine.size()))) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> photos = new ArrayList<>(), users = new ArrayList<>();
            for (int id : n.photoIds) if (pic(String.valueOf(id)) != null) photos.add(photo(pic(String.valueOf(id)), me));
            for (int id : n.newUserIds) users.add(user(account(id)));
            map.put("id", n.id);
            map.put("type", n.type);
            map.put("title", n.title);
            map.put("persianDate", date(n.created));
            map.put("user", user(account(n.userId)));
            map.put("newUsers", users);
            map.put("photos", photos);
            page.add(map);
        }
        if (parseInt(req.get("lastNotifId")) <= 0 && !mine.isEmpty())
            album.members.get(me.id).seenNoteId = Math.max(album.members.get(me.id).seenNoteId, mine.get(0).id);
        return ok(page);
    }

    // ------------------------------ Photos ------------------------------

    private Pic pic(String id) {
        for (Pic p : pics) if (String.valueOf(p.id).equals(id)) return p;
        return null;
    }

    private String previewUrl(Pic pic) {
        return url() + "api/Photo/preview?id=" + pic.id;
    }

    private Map<String, Object> photo(Pic pic, Account me) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Object> comments = new ArrayList<>();
        for (Remark r : remarks) if (r.photoId == pic.id) comments.add(comment(r, me));
        map.put("id", String.valueOf(pic.id));
        map.put("name", pic.name);
        map.put("prevUrl", previewUrl(pic));
        map.put("thumbUrl", previewUrl(pic));
        map.put("creationDate", date(pic.created));
        map.put("scale", 1.0);
        map.put("owner", user(account(pic.ownerId)));
        map.put("likeStatus", pic.likers.contains(me.id));
        map.put("likesCount", pic.likers.size());
        map.put("commentsCount", comments.size());
        map.put("comments", comments.subList(Math.max(0, comments.size() - 3), comments.size()));
        return map;
    }

    /** The folder of a photo when the user is its member, else null. */
    private Album albumOf(Pic pic, Account me) {
        Album album = pic == null ? null : album(pic.guid);
        return album != null && album.members.containsKey(me.id) ? album : null;
    }

    private Reply upload(Account me, Req req) {
        Album album = album(req.get("guid"));
        // Folder "0" is the user's own picture.
        if (req.get("guid").equals("0")) album = null;
        else if (album == null || !album.members.containsKey(me.id)) return refuse("This folder doesn't exist.");
        else if (!album.allowUpload && album.ownerId != me.id) return refuse("You may not add photos to this folder.");
        if (req.files.isEmpty()) return refuse("No photo was sent.");
        List<Object> uploaded = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : req.files.entrySet()) {
            Pic pic = new Pic();
            pic.id = nextId++;
            pic.ownerId = me.id;
            pic.guid = album == null ? "0" : album.guid;
            pic.name = req.fileNames.get(file.getKey());
            pic.bytes = file.getValue();
            pics.add(pic);
            ids.add(pic.id);
            uploaded.add(photo(pic, me));
            if (album == null) {
                me.picture = previewUrl(pic);
                me.pictureId = pic.id;
            }
        }
        if (album != null)
            note(album, me, "addPhoto", full(me) + " added " + ids.size() + " photos", ids, null);
        return ok(uploaded);
    }

    private Reply photoBytes(Req req, boolean original) {
        Pic pic = pic(req.get("id"));
        if (pic == null) return status(404);
        if (original) photosSent++;
        Reply reply = new Reply();
        reply.bytes = pic.bytes;
        return reply;
    }

    /** Newest first, a page after lastPhotoId. */
    private Reply photos(Account me, Album album, Req req) {
        int last = parseInt(req.get("lastPhotoId"));
        List<Object> page = new ArrayList<>();
        for (int i = pics.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Pic pic = pics.get(i);
            if (pic.guid.equals(album.guid) && (last <= 0 || pic.id < last)) page.add(photo(pic, me));
        }
        return ok(page);
    }

    private Reply photoEntity(Account me, Req req) {
        Pic pic = pic(req.get("id"));
        if (albumOf(pic, me) == null) return refuse("This photo doesn't exist.");
        return ok(photo(pic, me));
    }

    /** A photo's owner and the folder's owner may delete it. */
    private Reply deletePhotos(Account me, Req req) {
        List<Integer> ids = gson.fromJson(new String(req.body, StandardCharsets.UTF_8), new TypeToken<List<Integer>>() { }.getType());
        List<Pic> doomed = new ArrayList<>();
        for (int id : ids) {
            Pic pic = pic(String.valueOf(id));
            Album album = albumOf(pic, me);
            if (album == null) return refuse("This photo doesn't exist.");
            if (pic.ownerId != me.id && album.ownerId != me.id) return refuse("You may not delete this photo.");
            doomed.add(pic);
        }
        for (Pic pic : doomed) {
            pics.remove(pic);
            Album album = album(pic.guid);
            if (String.valueOf(pic.id).equals(album.coverPhotoId)) album.coverPhotoId = null;
        }
        return ok(null);
    }

    private Reply like(Account me, Req req) {
        Pic pic = pic(req.get("photoId"));
        Album album = albumOf(pic, me);
        if (album == null) return refuse("This photo doesn't exist.");
        if (Boolean.parseBoolean(req.get("status"))) {
            if (pic.likers.add(me.id))
                note(album, me, "like", full(me) + " liked a photo", Arrays.asList(pic.id), null);
        } else {
            pic.likers.remove(me.id);
        }
        return ok(String.valueOf(pic.likers.size()));
    }

    private Reply likes(Account me, Req req) {
        Pic pic = pic(req.get("photoId"));
        if (albumOf(pic, me) == null) return refuse("This photo doesn't exist.");
        List<Integer> ids = new ArrayList<>(pic.likers);
        int from = ids.indexOf(parseInt(req.get("lastUserId"))) + 1;
        List<Object> page = new ArrayList<>();
        for (int i = from; i < Math.min(ids.size(), from + PAGE); i++) page.add(user(account(ids.get(i))));
        return ok(page);
    }

    private Map<String, Object> comment(Remark r, Account me) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", r.id);
        map.put("body", r.body);
        map.put("owner", user(account(r.ownerId)));
        map.put("relativeDate", date(r.created));
        map.put("isOwner", r.ownerId == me.id);
        return map;
    }

    /** Oldest first, a page after lastCommentId. */
    private Reply comments(Account me, Req req) {
        Pic pic = pic(req.get("photoId"));
        if (albumOf(pic, me) == null) return refuse("This photo doesn't exist.");
        int last = parseInt(req.get("lastCommentId"));
        List<Object> page = new ArrayList<>();
        for (Remark r : remarks)
            if (r.photoId == pic.id && r.id > last && page.size() < PAGE) page.add(comment(r, me));
        return ok(page);
    }

    private Reply postComment(Account me, Req req) {
        Pic pic = pic(req.get("photoId"));
        Album album = albumOf(pic, me);
        if (album == null) return refuse("This photo doesn't exist.");
        if (!album.allowComment && album.ownerId != me.id) return refuse("Comments are closed in this folder.");
        if (req.get("body").trim().isEmpty()) return refuse("The comment is empty.");
        Remark r = new Remark();
        r.id = nextId++;
        r.photoId = pic.id;
        r.ownerId = me.id;
        r.body = req.get("body");
        remarks.add(r);
        note(album, me, "comment", full(me) + " wrote: " + r.body, Arrays.asList(pic.id), null);
        return ok(comment(r, me));
    }

    /** The comment's writer and the folder's owner may delete it. */
    private Reply deleteComment(Account me, int id) {
        for (Remark r : remarks) {
            if (r.id != id) continue;
            Album album = albumOf(pic(String.valueOf(r.photoId)), me);
            if (album == null || (r.ownerId != me.id && album.ownerId != me.id)) return refuse("You may not delete this comment.");
            remarks.remove(r);
            return ok(null);
        }
        return refuse("This comment doesn't exist.");
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}

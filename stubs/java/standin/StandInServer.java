// Stand-in for the social back end, the chat service and the course-table files the app talks to,
// none of which can be had here. A small HTTP server on 127.0.0.1 keeps everything in memory and
// computes every answer from what was sent: the social API under /v1/<path>[.json], photos under
// /photos/<id>, chat under /chat/..., and course tables under /main.json and /tables/<termId>.json
// (made from the class-path file standin/tables.json).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    private long counter;
    private JSONArray terms = new JSONArray();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Set<String>> follows = new HashMap<>(); // user id -> ids it follows
    private final Map<String, String> chatUsers = new HashMap<>(); // chat name -> password
    private final List<ChatMessage> chatMessages = new ArrayList<>();

    static class User {
        String id, username, password, extUserId, gender, photoId;
        JSONObject properties;
        long created, updated;
    }

    static class Photo {
        String id, userId;
        byte[] data;
    }

    static class Item {
        String id, userId, content;
        long seq, created, updated;
        int commentCount;
        Map<String, String> likes = new LinkedHashMap<>(); // user id -> like id
    }

    static class Post extends Item {
        String title, wallId;
        List<String> photoIds = new ArrayList<>();
    }

    static class Comment extends Item {
        String parentId, parentType, replyUserId;
    }

    static class ChatMessage {
        long seq, time;
        String from, to, body;
        boolean read;
    }

    static class Reply {
        int status;
        String type;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static class Fail extends Exception {
        int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static StandInServer start(int port) {
        StandInServer s = new StandInServer();
        try {
            InputStream in = StandInServer.class.getResourceAsStream("/standin/tables.json");
            if (in != null) {
                s.terms = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("terms");
            }
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        s.port = s.server.getAddress().getPort();
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        final StandInServer self = s;
        s.server.setExecutor(s.executor);
        s.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                self.serve(exchange);
            }
        });
        s.server.start();
        return s;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return "127.0.0.1:" + port;
    }

    public String getUrl() {
        return "http://" + getHost();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + s.getUrl());
    }

    /** Delivers a chat text message as if `from` sent it to `to`; returns its seq. */
    public synchronized String sendChat(String from, String to, String text) {
        return String.valueOf(addChat(from, to, text, System.currentTimeMillis()));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, files);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8",
                    ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private synchronized Reply route(String method, String path, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException {
        if (path.startsWith("/v1/")) {
            String api = path.substring(4);
            if (api.endsWith(".json")) {
                api = api.substring(0, api.length() - 5);
            }
            try {
                if (p.get("key") == null) {
                    throw new Fail(-1101100, "missing key");
                }
                JSONObject meta = new JSONObject().put("code", 200);
                JSONObject response = social(api, p, files, meta);
                if (response == null) {
                    return json(404, new JSONObject().put("meta",
                            new JSONObject().put("code", 404).put("message", "no such path: " + api)));
                }
                return json(200, new JSONObject().put("meta", meta).put("response", response));
            } catch (Fail f) {
                return json(400, new JSONObject().put("meta", new JSONObject().put("code", 400)
                        .put("errorCode", f.code).put("message", f.getMessage())));
            }
        }
        if (path.startsWith("/photos/")) {
            Photo photo = photos.get(path.substring(8));
            if (photo == null) {
                return json(404, new JSONObject().put("error", "no such photo"));
            }
            return new Reply(200, imageType(photo.data), photo.data);
        }
        if (path.equals("/main.json")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < terms.length(); i++) {
                JSONObject term = terms.getJSONObject(i);
                list.put(new JSONObject().put("name", term.getString("name"))
                        .put("url", getUrl() + "/tables/" + term.getString("id") + ".json"));
            }
            return json(200, list);
        }
        if (path.startsWith("/tables/") && path.endsWith(".json")) {
            String termId = path.substring(8, path.length() - 5);
            for (int i = 0; i < terms.length(); i++) {
                JSONObject term = terms.getJSONObject(i);
                if (term.getString("id").equals(termId)) {
                    JSONObject table = new JSONObject();
                    JSONArray names = new JSONArray();
                    JSONArray classes = term.getJSONArray("classes");
                    for (int j = 0; j < classes.length(); j++) {
                        String name = classes.getJSONObject(j).getString("name");
                        names.put(name);
                        table.put(name, classes.getJSONObject(j).getJSONArray("courses"));
                    }
                    return json(200, table.put("classnames", names));
                }
            }
            return json(404, new JSONObject().put("error", "no such term"));
        }
        if (path.startsWith("/chat/")) {
            return chat(method, path.substring(6), p);
        }
        return json(404, new JSONObject().put("error", "not found"));
    }

    private JSONObject social(String api, Map<String, String> p, Map<String, byte[]> files, JSONObject meta)
            throws Fail, JSONException {
        switch (api) {
            case "users/create": {
                String username = p.get("username");
                String password = p.get("password");
                if (empty(username) || empty(password) || empty(p.get("ext_user_id"))
                        || !password.equals(p.get("password_confimation"))) {
                    throw new Fail(-1101100, "invalid parameters");
                }
                if (userByName(username) != null) {
                    throw new Fail(-1101101, "username already taken");
                }
                User u = new User();
                u.id = newId();
                u.username = username;
                u.password = password;
                u.extUserId = p.get("ext_user_id");
                u.gender = p.containsKey("gender") ? p.get("gender") : "";
                u.properties = properties(p.get("properties"));
                u.created = u.updated = System.currentTimeMillis();
                if (file(files) != null) {
                    u.photoId = addPhoto(file(files), u.id).id;
                }
                users.put(u.id, u);
                return new JSONObject().put("user", userJson(u));
            }
            case "users/auth": {
                User u = userByName(p.get("username"));
                if (u == null) {
                    throw new Fail(-101202, "user not found");
                }
                if (!u.password.equals(p.get("password"))) {
                    throw new Fail(-101203, "wrong password");
                }
                return new JSONObject().put("user", userJson(u));
            }
            case "users/query":
            case "users/search": {
                String name = p.get("username");
                String ext = api.equals("users/query") ? p.get("ext_user_id") : null;
                JSONArray list = new JSONArray();
                for (User u : users.values()) {
                    if ((name == null || name.equals(u.username)) && (ext == null || ext.equals(u.extUserId))) {
                        list.put(userJson(u));
                    }
                }
                meta.put("total", list.length());
                return new JSONObject().put("users", list);
            }
            case "users/get": {
                JSONArray list = new JSONArray();
                for (String id : split(p.get("user_ids"))) {
                    if (users.containsKey(id)) {
                        list.put(userJson(users.get(id)));
                    }
                }
                meta.put("total", list.length());
                return new JSONObject().put("users", list);
            }
            case "users/update": {
                User u = user(p.get("user_id"));
                if (file(files) != null) {
                    u.photoId = addPhoto(file(files), u.id).id;
                }
                if (p.containsKey("gender")) {
                    u.gender = p.get("gender");
                }
                if (p.containsKey("properties")) {
                    JSONObject add = properties(p.get("properties"));
                    for (Iterator<String> it = add.keys(); it.hasNext(); ) {
                        String k = it.next();
                        u.properties.put(k, add.get(k));
                    }
                }
                u.updated = System.currentTimeMillis();
                return new JSONObject().put("user", userJson(u));
            }
            case "photos/create": {
                if (file(files) == null) {
                    throw new Fail(-1101100, "photo missing");
                }
                Photo photo = addPhoto(file(files), p.get("user_id"));
                return new JSONObject().put("photo", new JSONObject().put("id", photo.id)
                        .put("url", photoUrl(photo.id)).put("user_id", photo.userId));
            }
            case "posts/create": {
                User u = user(p.get("user_id"));
                if (empty(p.get("wall_id"))) {
                    throw new Fail(-1101100, "wall_id missing");
                }
                Post post = new Post();
                post.id = newId();
                post.seq = counter;
                post.userId = u.id;
                post.title = p.containsKey("title") ? p.get("title") : "";
                post.content = p.containsKey("content") ? p.get("content") : "";
                post.wallId = p.get("wall_id");
                for (String id : split(p.get("photo_ids"))) {
                    if (photos.containsKey(id)) {
                        post.photoIds.add(id);
                    }
                }
                post.created = post.updated = System.currentTimeMillis();
                posts.put(post.id, post);
                return new JSONObject().put("post", postJson(post, null));
            }
            case "posts/search": {
                String wall = p.get("wall_id");
                String author = p.get("user_id");
                List<Item> list = new ArrayList<>();
                for (Post post : posts.values()) {
                    if ((wall == null || wall.equals(post.wallId)) && (author == null || author.equals(post.userId))) {
                        list.add(post);
                    }
                }
                JSONArray out = new JSONArray();
                for (Item post : paged(sorted(list, p.get("sort")), p.get("page"), p.get("limit"))) {
                    out.put(postJson((Post) post, p.get("like_user_id")));
                }
                meta.put("total", list.size()).put("page", page(p.get("page")));
                return new JSONObject().put("posts", out);
            }
            case "comments/create": {
                Item parent = object(p.get("object_type"), p.get("object_id"));
                User u = user(p.get("user_id"));
                Comment c = new Comment();
                c.id = newId();
                c.seq = counter;
                c.userId = u.id;
                c.content = p.containsKey("content") ? p.get("content") : "";
                c.parentId = parent.id;
                c.parentType = p.get("object_type");
                c.replyUserId = p.get("reply_user_id");
                c.created = c.updated = System.currentTimeMillis();
                comments.put(c.id, c);
                parent.commentCount++;
                return new JSONObject().put("comment", commentJson(c, null));
            }
            case "comments/query": {
                List<Item> list = new ArrayList<>();
                for (Comment c : comments.values()) {
                    if (c.parentType.equals(p.get("object_type")) && c.parentId.equals(p.get("object_id"))) {
                        list.add(c);
                    }
                }
                JSONArray out = new JSONArray();
                for (Item c : paged(sorted(list, p.get("sort")), p.get("page"), p.get("limit"))) {
                    out.put(commentJson((Comment) c, p.get("like_user_id")));
                }
                meta.put("total", list.size()).put("page", page(p.get("page")));
                return new JSONObject().put("comments", out);
            }
            case "comments/delete": {
                Comment c = comments.remove(p.get("comment_id"));
                if (c == null) {
                    throw new Fail(-1101100, "no such comment");
                }
                Item parent = "Post".equals(c.parentType) ? posts.get(c.parentId) : comments.get(c.parentId);
                if (parent != null) {
                    parent.commentCount--;
                }
                return new JSONObject();
            }
            case "likes/create": {
                Item target = object(p.get("object_type"), p.get("object_id"));
                User u = user(p.get("user_id"));
                if (!target.likes.containsKey(u.id)) {
                    target.likes.put(u.id, newId());
                }
                return new JSONObject().put("like", new JSONObject().put("id", target.likes.get(u.id))
                        .put("object_type", p.get("object_type")).put("object_id", target.id).put("user_id", u.id));
            }
            case "friends/add":
            case "friends/delete": {
                User u = user(p.get("user_id"));
                User target = user(p.get("target_user_id"));
                if (api.equals("friends/add")) {
                    following(u.id).add(target.id);
                } else {
                    following(u.id).remove(target.id);
                }
                return new JSONObject();
            }
            case "friends/list":
            case "friends/followers": {
                User u = user(p.get("user_id"));
                List<User> list = new ArrayList<>();
                if (api.equals("friends/list")) {
                    for (String id : following(u.id)) {
                        list.add(users.get(id));
                    }
                } else {
                    for (User other : users.values()) {
                        if (following(other.id).contains(u.id)) {
                            list.add(other);
                        }
                    }
                }
                JSONArray out = new JSONArray();
                String page = p.get("page");
                for (User other : paged(list, page, page == null ? null : p.get("limit"))) {
                    out.put(userJson(other));
                }
                meta.put("total", list.size());
                return new JSONObject().put(api.equals("friends/list") ? "friends" : "followers", out);
            }
            case "friends/relation": {
                User u = user(p.get("user_id"));
                User target = user(p.get("target_user_id"));
                boolean out = following(u.id).contains(target.id);
                boolean in = following(target.id).contains(u.id);
                String relation = out && in ? "mutual" : out ? "following" : in ? "followed" : "none";
                return new JSONObject().put("relations", new JSONObject().put(target.id, relation));
            }
            default:
                return null;
        }
    }

    private Reply chat(String method, String what, Map<String, String> p) throws JSONException {
        boolean post = method.equals("POST");
        JSONObject ok = new JSONObject().put("ok", true);
        if (post && what.equals("users")) {
            if (empty(p.get("username")) || empty(p.get("password"))) {
                return json(400, new JSONObject().put("error", "username and password required"));
            }
            if (chatUsers.containsKey(p.get("username"))) {
                return json(409, new JSONObject().put("error", "exists"));
            }
            chatUsers.put(p.get("username"), p.get("password"));
            return json(200, ok);
        }
        if (post && what.equals("login")) {
            String password = chatUsers.get(p.get("username"));
            if (password == null) {
                return json(401, new JSONObject().put("error", "no such user"));
            }
            if (!password.equals(p.get("password"))) {
                return json(401, new JSONObject().put("error", "wrong password"));
            }
            return json(200, ok);
        }
        if (post && what.equals("messages")) {
            if (!chatUsers.containsKey(p.get("to"))) {
                return json(404, new JSONObject().put("error", "no such user"));
            }
            long time = empty(p.get("time")) ? System.currentTimeMillis() : Long.parseLong(p.get("time"));
            return json(200, ok.put("seq", addChat(p.get("from"), p.get("to"), p.get("body"), time)));
        }
        if (!post && what.equals("messages")) {
            String user = p.get("user");
            long after = empty(p.get("after")) ? 0 : Long.parseLong(p.get("after"));
            JSONArray list = new JSONArray();
            for (ChatMessage m : chatMessages) {
                if (m.seq > after && (m.from.equals(user) || m.to.equals(user))) {
                    list.put(new JSONObject().put("seq", m.seq).put("from", m.from).put("to", m.to)
                            .put("body", m.body).put("time", m.time).put("read", m.read));
                }
            }
            return json(200, new JSONObject().put("messages", list));
        }
        if (post && what.equals("read")) {
            for (ChatMessage m : chatMessages) {
                if (m.from.equals(p.get("with")) && m.to.equals(p.get("user"))) {
                    m.read = true;
                }
            }
            return json(200, ok);
        }
        return json(404, new JSONObject().put("error", "not found"));
    }

    private long addChat(String from, String to, String body, long time) {
        ChatMessage m = new ChatMessage();
        m.seq = chatMessages.size() + 1;
        m.from = from;
        m.to = to;
        m.body = body == null ? "" : body;
        m.time = time;
        chatMessages.add(m);
        return m.seq;
    }

    // ---- JSON shapes ----

    private JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.id).put("username", u.username).put("extUserId", u.extUserId)
                .put("gender", u.gender).put("properties", new JSONObject(u.properties.toString()))
                .put("created_at", time(u.created)).put("updated_at", time(u.updated));
        if (u.photoId != null) {
            o.put("photo", new JSONObject().put("id", u.photoId).put("url", photoUrl(u.photoId)));
        }
        return o;
    }

    private JSONObject postJson(Post post, String likeUserId) throws JSONException {
        JSONArray images = new JSONArray();
        for (String id : post.photoIds) {
            images.put(new JSONObject().put("id", id).put("url", photoUrl(id)));
        }
        return withLike(new JSONObject().put("id", post.id).put("title", post.title).put("content", post.content)
                .put("user", userJson(users.get(post.userId))).put("imageIds", images), post, likeUserId);
    }

    private JSONObject commentJson(Comment c, String likeUserId) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.id).put("parentId", c.parentId).put("parentType", c.parentType)
                .put("content", c.content).put("user", userJson(users.get(c.userId)));
        User reply = c.replyUserId == null ? null : users.get(c.replyUserId);
        if (reply != null) {
            o.put("replyUser", new JSONObject().put("id", reply.id).put("extUserId", reply.extUserId));
        }
        return withLike(o, c, likeUserId);
    }

    private JSONObject withLike(JSONObject o, Item item, String likeUserId) throws JSONException {
        o.put("likeCount", item.likes.size()).put("commentCount", item.commentCount)
                .put("created_at", time(item.created)).put("updated_at", time(item.updated));
        if (likeUserId != null && item.likes.containsKey(likeUserId)) {
            o.put("like", new JSONObject().put("id", item.likes.get(likeUserId)));
        }
        return o;
    }

    // ---- helpers ----

    private String newId() {
        return String.format("%024x", ++counter);
    }

    private String photoUrl(String id) {
        return getUrl() + "/photos/" + id;
    }

    private Photo addPhoto(byte[] data, String userId) {
        Photo photo = new Photo();
        photo.id = newId();
        photo.userId = userId;
        photo.data = data;
        photos.put(photo.id, photo);
        return photo;
    }

    private User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    private User user(String id) throws Fail {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Fail(-1101100, "no such user: " + id);
        }
        return u;
    }

    private Item object(String type, String id) throws Fail {
        Item item = id == null ? null : "Post".equals(type) ? posts.get(id) : "Comment".equals(type) ? comments.get(id) : null;
        if (item == null) {
            throw new Fail(-1101100, "no such object: " + type + " " + id);
        }
        return item;
    }

    private Set<String> following(String userId) {
        Set<String> set = follows.get(userId);
        if (set == null) {
            set = new LinkedHashSet<>();
            follows.put(userId, set);
        }
        return set;
    }

    private static JSONObject properties(String text) throws Fail {
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(-1101100, "properties is not a JSON object");
        }
    }

    private static byte[] file(Map<String, byte[]> files) {
        return files.containsKey("photo") ? files.get("photo") : files.get("file");
    }

    /** Newest first unless sort is "created_at". */
    private static List<Item> sorted(List<Item> list, final String sort) {
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int c = Long.compare(a.seq, b.seq);
                return "created_at".equals(sort) ? c : -c;
            }
        });
        return list;
    }

    private static int page(String page) {
        return empty(page) ? 1 : Math.max(1, Integer.parseInt(page));
    }

    /** The whole list when limit is null, else the 1-based page of it. */
    private static <T> List<T> paged(List<T> list, String page, String limit) {
        if (empty(limit)) {
            return list;
        }
        int n = Integer.parseInt(limit);
        int from = Math.min(list.size(), (page(page) - 1) * n);
        return list.subList(from, Math.min(list.size(), from + n));
    }

    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String time(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private static String imageType(byte[] data) {
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (empty(text)) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!name.isEmpty()) {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Text parts go to params, parts with a filename to files (bytes kept as sent). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> files) {
        Matcher b = BOUNDARY.matcher(contentType);
        if (!b.find()) {
            return;
        }
        // ISO-8859-1 maps each byte to one char, so positions in the text are positions in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(2);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = text.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String disposition = "";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        disposition = line;
                    }
                }
                Matcher name = NAME.matcher(disposition);
                if (name.find()) {
                    if (FILENAME.matcher(disposition).find()) {
                        files.put(name.group(1), content);
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next + 2;
        }
    }
}

/*
 * JokeServer: a stand-in for the FunnyJokes legacy app's backend. It is a small working
 * replacement written for this project, not the real server: one Java 17 source file on the JDK's
 * own com.sun.net.httpserver, keeping all its data in memory, so tests and local runs have a
 * backend on this machine.
 *
 *   java stubs/JokeServer.java <port> [settings-file]      (port 0 picks a free port)
 *
 * It listens on 127.0.0.1 only and, once listening, prints "JokeServer listening on <port>".
 * Routes live under /api/legacy (the path of the app's default base URL). Requests carry form
 * fields (query string, or an application/x-www-form-urlencoded body); replies are protobuf
 * messages as the app's ProtoMessages reads them. An error is a StatusProtoMsg whose field 2
 * (error) holds the message, with a 4xx/5xx status. A signed-in request sends
 * "Authorization: Bearer <token>".
 *
 * Seed accounts (email / password):
 *   admin@example.com / admin-pass-1   nickname "Admin", administrator
 *   anna@example.com  / anna-pass-1    nickname "Anna"
 *   ben@example.com   / ben-pass-1     nickname "Ben"
 *   clara@example.com / clara-pass-1   nickname "Clara"
 * Seed categories: de: flachwitze, tierwitze, fritzchen; en: one-liners, animal-jokes, knock-knock.
 *
 * Settings file (Java properties, re-read on every request, each key optional):
 *   versionName (default 1.0), buildNumber (1), minSupportedBuildNumber (0),
 *   recommendedBuildNumber (0), updateMessage (""), legacyApkSha256 (""),
 *   notice.<categorySlug>  admin notice sent with the first page of that category's jokes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public class JokeServer {
    static final String PREFIX = "/api/legacy";
    static final String PROTO = "application/x-protobuf";
    static final int TEASER_CHARS = 80;
    static final int TOP_WINDOW_DAYS = 30;
    static final int MAX_BODY = 3 * 1024 * 1024;
    static final int MAX_AVATAR = 2 * 1024 * 1024;

    // ---- state (guarded by this) ----
    final Path settingsFile;
    final SecureRandom random = new SecureRandom();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<Integer, Joke> jokes = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, LinkedHashSet<Integer>> favorites = new HashMap<>();
    final List<Follow> follows = new ArrayList<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<String, String> avatarTypes = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    int nextId = 1;

    static final class User {
        int id;
        String email, salt, passwordHash, nickname = "", bio = "", avatarPath = "", birthday = "", gender = "";
        Instant createdAt, profileUpdatedAt;
        boolean admin;
    }

    static final class Category {
        int id;
        String lang, slug, name, icon;
    }

    static final class Joke {
        int id, userId;
        String slug, content;
        Instant createdAt;
        boolean commentsEnabled = true;
        final Map<Integer, Integer> ratings = new LinkedHashMap<>();
    }

    static final class Comment {
        int id, jokeId, userId, parentId;
        String content;
        Instant createdAt;
        boolean seen;
        final Map<Integer, Integer> votes = new HashMap<>();
    }

    static final class Follow {
        int id, followerId, followeeId;
        Instant createdAt;
        boolean seen;
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    record Reply(int status, String type, byte[] body) {}

    static final class Req {
        String method;
        final List<String> parts = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        byte[] body = new byte[0];
        String contentType = "";
        String token;
        User user;

        String param(String name) {
            return params.get(name);
        }
    }

    JokeServer(Path settingsFile) {
        this.settingsFile = settingsFile;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        JokeServer server = new JokeServer(args.length > 1 ? Paths.get(args[1]) : null);
        server.seed();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("JokeServer listening on " + http.getAddress().getPort());
        System.out.flush();
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = parse(ex);
            synchronized (this) {
                req.user = req.token != null && tokens.containsKey(req.token) ? users.get(tokens.get(req.token)) : null;
                reply = route(req);
            }
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Internal server error");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX + "/")) {
            throw new Fail(404, "Not found");
        }
        for (String part : path.substring(PREFIX.length()).split("/")) {
            if (!part.isEmpty()) req.parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
        }
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        try (InputStream in = ex.getRequestBody()) {
            req.body = in.readNBytes(MAX_BODY + 1);
        }
        if (req.body.length > MAX_BODY) throw new Fail(413, "Request too large");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        req.contentType = type != null ? type.toLowerCase(Locale.ROOT) : "";
        if (req.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) req.token = auth.substring(7).trim();
        return req;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** Numeric path segments become "#" (their values go to ids); a slug or file name becomes "*". */
    Reply route(Req r) {
        List<Integer> ids = new ArrayList<>();
        List<String> norm = new ArrayList<>();
        for (int i = 0; i < r.parts.size(); i++) {
            String p = r.parts.get(i);
            boolean wild = i == 1 && (r.parts.get(0).equals("categories") || r.parts.get(0).equals("avatars"));
            if (!wild && p.matches("\\d{1,9}")) {
                ids.add(Integer.parseInt(p));
                norm.add("#");
            } else {
                norm.add(wild ? "*" : p);
            }
        }
        int id = ids.isEmpty() ? 0 : ids.get(0);
        switch (r.method + " /" + String.join("/", norm)) {
            case "POST /auth/register": return register(r);
            case "POST /auth/login": return login(r);
            case "POST /auth/logout": if (r.token != null) tokens.remove(r.token); return status("Logged out");
            case "GET /me": return ok(userMsg(need(r), true));
            case "PUT /me": return updateProfile(r);
            case "DELETE /me": deleteUser(need(r)); return status("Account deleted");
            case "POST /me/avatar": return uploadAvatar(r);
            case "POST /me/password": return changePassword(r);
            case "GET /me/export": return exportData(need(r));
            case "GET /avatars/*": return avatar(r.parts.get(1));
            case "GET /config": return config();
            case "GET /categories": return categoryList(r);
            case "GET /categories/*/jokes": return categoryJokes(r, r.parts.get(1));
            case "POST /jokes": return createJoke(r);
            case "GET /jokes/#": return ok(jokeMsg(joke(id), r.user, false));
            case "DELETE /jokes/#": return deleteJoke(r, joke(id));
            case "PUT /jokes/#/comments-enabled": return setCommentsEnabled(r, joke(id));
            case "POST /jokes/#/rating": return rate(r, joke(id));
            case "POST /jokes/#/favorite": favoritesOf(need(r).id).add(joke(id).id); return status("Added to favorites");
            case "DELETE /jokes/#/favorite": favoritesOf(need(r).id).remove(id); return status("Removed from favorites");
            case "GET /jokes/#/comments": return commentList(r, joke(id).id, 0);
            case "POST /jokes/#/comments": return addComment(r, joke(id));
            case "POST /jokes/#/report": return report(r, "joke", joke(id).id);
            case "GET /comments/#/replies": return commentList(r, comment(id).jokeId, id);
            case "DELETE /comments/#": return deleteComment(r, comment(id));
            case "POST /comments/#/vote": return vote(r, comment(id));
            case "POST /comments/#/report": return report(r, "comment", comment(id).id);
            case "GET /favorites": return favoriteList(r);
            case "GET /feed": return feed(r);
            case "GET /search": return search(r);
            case "GET /users/#": return publicProfile(r, user(id));
            case "GET /users/#/jokes": return userJokes(r, user(id));
            case "POST /users/#/follow": return follow(r, user(id), true);
            case "DELETE /users/#/follow": return follow(r, user(id), false);
            case "POST /users/#/report": return report(r, "user", user(id).id);
            case "GET /activity": return activity(r);
            case "POST /activity/comments/#/seen": return markCommentSeen(need(r), id, true);
            case "POST /activity/followers/#/seen": return markFollowerSeen(need(r), id, true);
            case "POST /activity/seen": return markSeen(r);
            case "POST /feedback": return submitFeedback(r);
            default: throw new Fail(404, "Not found");
        }
    }

    // ---- accounts ----

    Reply register(Req r) {
        String email = required(r, "email").trim().toLowerCase(Locale.ROOT);
        String password = required(r, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid email address");
        if (password.length() < 8) throw new Fail(400, "Password must be at least 8 characters");
        if (findByEmail(email) != null) throw new Fail(409, "Email is already registered");
        User u = addUser(email, password, "", false, Instant.now());
        return new Reply(201, PROTO, authReply(u));
    }

    Reply login(Req r) {
        User u = findByEmail(required(r, "email").trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.passwordHash.equals(hash(u.salt, required(r, "password")))) {
            throw new Fail(401, "Invalid email or password");
        }
        return ok(authReply(u));
    }

    byte[] authReply(User u) {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);
        tokens.put(token, u.id);
        return new P().s(1, token).m(2, userMsg(u, true)).bytes();
    }

    Reply updateProfile(Req r) {
        User u = need(r);
        String nickname = r.param("nickname"), bio = r.param("bio"), birthday = r.param("birthday"), gender = r.param("gender");
        if (nickname != null && nickname.trim().length() > 40) throw new Fail(400, "Nickname is too long");
        if (bio != null && bio.trim().length() > 500) throw new Fail(400, "Bio is too long");
        if (birthday != null && !birthday.trim().isEmpty()) {
            try {
                if (LocalDate.parse(birthday.trim()).isAfter(LocalDate.now())) throw new Fail(400, "Birthday lies in the future");
            } catch (java.time.format.DateTimeParseException e) {
                throw new Fail(400, "Birthday must be YYYY-MM-DD");
            }
        }
        if (gender != null && !gender.trim().matches("|anonymous|male|female|diverse")) throw new Fail(400, "Invalid gender");
        if (nickname != null) u.nickname = nickname.trim();
        if (bio != null) u.bio = bio.trim();
        if (birthday != null) u.birthday = birthday.trim();
        if (gender != null) u.gender = gender.trim();
        u.profileUpdatedAt = Instant.now();
        return ok(userMsg(u, true));
    }

    Reply uploadAvatar(Req r) {
        User u = need(r);
        String ext = switch (r.contentType.split(";")[0].trim()) {
            case "image/jpeg" -> "jpg";
            case "image/png" -> "png";
            case "image/webp" -> "webp";
            case "image/gif" -> "gif";
            default -> throw new Fail(415, "Avatar must be a JPEG, PNG, WebP or GIF image");
        };
        if (r.body.length == 0) throw new Fail(400, "Image is empty");
        if (r.body.length > MAX_AVATAR) throw new Fail(413, "Image is too large");
        if (!u.avatarPath.isEmpty()) removeAvatar(u);
        String name = "u" + u.id + "-" + (nextId++) + "." + ext;
        avatars.put(name, r.body);
        avatarTypes.put(name, r.contentType.split(";")[0].trim());
        u.avatarPath = "/avatars/" + name;
        u.profileUpdatedAt = Instant.now();
        return ok(new P().s(1, u.avatarPath).s(2, time(u.profileUpdatedAt)));
    }

    void removeAvatar(User u) {
        String name = u.avatarPath.substring(u.avatarPath.lastIndexOf('/') + 1);
        avatars.remove(name);
        avatarTypes.remove(name);
        u.avatarPath = "";
    }

    Reply avatar(String name) {
        byte[] data = avatars.get(name);
        if (data == null) throw new Fail(404, "Image not found");
        return new Reply(200, avatarTypes.get(name), data);
    }

    Reply changePassword(Req r) {
        User u = need(r);
        if (!u.passwordHash.equals(hash(u.salt, required(r, "currentPassword")))) {
            throw new Fail(400, "Current password is incorrect");
        }
        String fresh = required(r, "newPassword");
        if (fresh.length() < 8) throw new Fail(400, "Password must be at least 8 characters");
        u.passwordHash = hash(u.salt, fresh);
        return status("Password changed");
    }

    Reply exportData(User u) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", u.id);
        profile.put("email", u.email);
        profile.put("nickname", u.nickname);
        profile.put("bio", u.bio);
        profile.put("birthday", u.birthday);
        profile.put("gender", u.gender);
        profile.put("avatarPath", u.avatarPath);
        profile.put("createdAt", time(u.createdAt));
        out.put("user", profile);
        List<Object> myJokes = new ArrayList<>(), myComments = new ArrayList<>(), myRatings = new ArrayList<>();
        for (Joke j : jokes.values()) {
            if (j.userId == u.id) {
                myJokes.add(Map.of("id", j.id, "category", j.slug, "content", j.content, "createdAt", time(j.createdAt)));
            }
            if (j.ratings.containsKey(u.id)) myRatings.add(Map.of("jokeId", j.id, "rating", j.ratings.get(u.id)));
        }
        for (Comment c : comments.values()) {
            if (c.userId == u.id) {
                myComments.add(Map.of("id", c.id, "jokeId", c.jokeId, "parentId", c.parentId, "content", c.content,
                        "createdAt", time(c.createdAt)));
            }
        }
        List<Object> following = new ArrayList<>(), followers = new ArrayList<>();
        for (Follow f : follows) {
            if (f.followerId == u.id) following.add(f.followeeId);
            if (f.followeeId == u.id) followers.add(f.followerId);
        }
        out.put("jokes", myJokes);
        out.put("comments", myComments);
        out.put("ratings", myRatings);
        out.put("favorites", new ArrayList<Object>(favoritesOf(u.id)));
        out.put("following", following);
        out.put("followers", followers);
        StringBuilder sb = new StringBuilder();
        json(sb, out);
        return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Removes the account with its jokes, comments, ratings, votes, favorites, follows and sessions. */
    void deleteUser(User u) {
        for (Joke j : new ArrayList<>(jokes.values())) {
            if (j.userId == u.id) removeJoke(j);
            else j.ratings.remove(u.id);
        }
        for (Comment c : new ArrayList<>(comments.values())) {
            if (c.userId == u.id && comments.containsKey(c.id)) removeComment(c);
        }
        for (Comment c : comments.values()) c.votes.remove(u.id);
        favorites.remove(u.id);
        follows.removeIf(f -> f.followerId == u.id || f.followeeId == u.id);
        tokens.values().removeIf(v -> v == u.id);
        if (!u.avatarPath.isEmpty()) removeAvatar(u);
        users.remove(u.id);
    }

    // ---- categories and jokes ----

    Reply config() {
        Properties s = settings();
        P p = new P().s(1, s.getProperty("versionName", "1.0"))
                .i(2, intSetting(s, "buildNumber", 1))
                .s(6, "de").s(6, "en")
                .i(7, intSetting(s, "minSupportedBuildNumber", 0))
                .i(8, intSetting(s, "recommendedBuildNumber", 0))
                .s(9, s.getProperty("updateMessage", ""))
                .s(10, s.getProperty("legacyApkSha256", ""));
        return ok(p);
    }

    Reply categoryList(Req r) {
        String lang = "de".equals(r.param("lang")) ? "de" : "en";
        P list = new P();
        for (Category c : categories) {
            if (!c.lang.equals(lang)) continue;
            List<Joke> in = jokesWhere(j -> j.slug.equals(c.slug));
            in.sort(NEWEST);
            String last = "";
            if (!in.isEmpty()) {
                Joke newest = in.get(0);
                String nick = users.get(newest.userId).nickname;
                String day = newest.createdAt.atZone(ZoneOffset.UTC).toLocalDate().toString();
                last = lang.equals("de")
                        ? "Zuletzt" + (nick.isEmpty() ? "" : " von " + nick) + " am " + day
                        : "Latest" + (nick.isEmpty() ? "" : " by " + nick) + " on " + day;
            }
            list.m(1, new P().i(1, c.id).s(2, c.slug).s(3, c.name).s(4, c.icon).i(7, in.size()).s(8, last));
        }
        return ok(list);
    }

    Reply categoryJokes(Req r, String slug) {
        Category cat = category(slug);
        String sort = r.param("sort") == null ? "top" : r.param("sort");
        List<Joke> list = jokesWhere(j -> j.slug.equals(cat.slug));
        if (sort.equals("new")) {
            list.sort(NEWEST);
        } else if (sort.equals("top") || sort.equals("top_all")) {
            if (sort.equals("top")) {
                Instant since = Instant.now().minus(TOP_WINDOW_DAYS, ChronoUnit.DAYS);
                list.removeIf(j -> j.createdAt.isBefore(since));
            }
            list.sort(BEST);
        } else {
            throw new Fail(400, "Unknown sort: " + sort);
        }
        int[] window = window(r);
        String notice = window[0] == 0 ? settings().getProperty("notice." + cat.slug, "").trim() : "";
        return ok(jokePage(list, window, r.user, false).s(5, notice));
    }

    Reply createJoke(Req r) {
        User u = need(r);
        String content = required(r, "content").trim();
        if (content.isEmpty()) throw new Fail(400, "Joke text is required");
        if (content.length() > 2000) throw new Fail(400, "Joke text is too long");
        Joke j = addJoke(u, category(required(r, "categorySlug")).slug, content, Instant.now());
        return new Reply(201, PROTO, jokeMsg(j, u, false).bytes());
    }

    Reply deleteJoke(Req r, Joke j) {
        User u = need(r);
        if (j.userId != u.id && !u.admin) throw new Fail(403, "Only the author or an admin may delete this joke");
        removeJoke(j);
        return status("Joke deleted");
    }

    void removeJoke(Joke j) {
        comments.values().removeIf(c -> c.jokeId == j.id);
        for (Set<Integer> favs : favorites.values()) favs.remove(j.id);
        jokes.remove(j.id);
    }

    Reply setCommentsEnabled(Req r, Joke j) {
        User u = need(r);
        if (j.userId != u.id && !u.admin) throw new Fail(403, "Only the author may change this");
        String enabled = required(r, "enabled");
        j.commentsEnabled = enabled.equals("true") || enabled.equals("1");
        return status(j.commentsEnabled ? "Comments enabled" : "Comments disabled");
    }

    Reply rate(Req r, Joke j) {
        User u = need(r);
        int stars = intParam(r, "rating", 0);
        if (stars < 1 || stars > 5) throw new Fail(400, "Rating must be between 1 and 5");
        j.ratings.put(u.id, stars);
        return ok(new P().d(1, avg(j)).i(2, j.ratings.size()).i(3, stars));
    }

    Reply favoriteList(Req r) {
        User u = need(r);
        List<Joke> list = new ArrayList<>();
        for (int id : favoritesOf(u.id)) list.add(0, jokes.get(id));
        return ok(jokePage(list, window(r), u, false));
    }

    Reply feed(Req r) {
        User u = need(r);
        Set<Integer> followed = new LinkedHashSet<>();
        for (Follow f : follows) if (f.followerId == u.id) followed.add(f.followeeId);
        List<Joke> list = jokesWhere(j -> followed.contains(j.userId));
        list.sort(NEWEST);
        return ok(jokePage(list, window(r), u, false));
    }

    Reply search(Req r) {
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        if (q.length() < 2) throw new Fail(400, "Search needs at least 2 characters");
        String slug = r.param("category");
        String only = slug == null || slug.isEmpty() ? null : category(slug).slug;
        List<Joke> list = jokesWhere(j -> (only == null || j.slug.equals(only))
                && j.content.toLowerCase(Locale.ROOT).contains(q));
        list.sort(NEWEST);
        boolean full = "1".equals(r.param("full")) || "true".equals(r.param("full"));
        return ok(jokePage(list, window(r), r.user, !full));
    }

    Reply userJokes(Req r, User author) {
        List<Joke> list = jokesWhere(j -> j.userId == author.id);
        list.sort(NEWEST);
        return ok(jokePage(list, window(r), r.user, false));
    }

    // ---- people ----

    Reply publicProfile(Req r, User u) {
        int followers = 0, following = 0;
        boolean isFollowing = false;
        for (Follow f : follows) {
            if (f.followeeId == u.id) followers++;
            if (f.followerId == u.id) following++;
            if (r.user != null && f.followerId == r.user.id && f.followeeId == u.id) isFollowing = true;
        }
        int jokeCount = jokesWhere(j -> j.userId == u.id).size();
        return ok(new P().m(1, userMsg(u, false)).i(2, jokeCount).i(3, followers).b(4, isFollowing).i(5, following));
    }

    Reply follow(Req r, User target, boolean on) {
        User u = need(r);
        if (target.id == u.id) throw new Fail(400, "You cannot follow yourself");
        Follow existing = null;
        for (Follow f : follows) if (f.followerId == u.id && f.followeeId == target.id) existing = f;
        if (on && existing == null) addFollow(u, target, Instant.now());
        if (!on && existing != null) follows.remove(existing);
        int count = 0;
        for (Follow f : follows) if (f.followeeId == target.id) count++;
        return ok(new P().i(1, count).b(2, on));
    }

    Reply report(Req r, String type, int targetId) {
        User u = need(r);
        String reason = required(r, "reason").trim();
        if (reason.isEmpty()) throw new Fail(400, "A reason is required");
        reports.add(Map.of("type", type, "targetId", targetId, "reporterId", u.id, "reason", reason,
                "createdAt", time(Instant.now())));
        return status("Report received");
    }

    Reply submitFeedback(Req r) {
        String message = r.param("message") == null ? "" : r.param("message").trim();
        if (message.isEmpty()) throw new Fail(400, "Feedback message is required");
        if (message.length() > 5000) throw new Fail(400, "Feedback message is too long");
        feedback.add(Map.of("userId", r.user != null ? r.user.id : 0, "message", message, "createdAt", time(Instant.now())));
        return status("Thank you for your feedback");
    }

    // ---- comments ----

    /** Top-level comments of a joke (parentId 0) or the replies of one comment, oldest first. */
    Reply commentList(Req r, int jokeId, int parentId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.jokeId == jokeId && c.parentId == parentId) list.add(c);
        int[] w = window(r);
        P p = new P();
        for (int i = w[0]; i < Math.min(list.size(), w[0] + w[1]); i++) p.m(1, commentMsg(list.get(i), r.user));
        return ok(p.i(2, list.size()));
    }

    Reply addComment(Req r, Joke j) {
        User u = need(r);
        if (!j.commentsEnabled) throw new Fail(403, "Comments are disabled for this joke");
        String content = required(r, "content").trim();
        if (content.isEmpty()) throw new Fail(400, "Comment text is required");
        if (content.length() > 1000) throw new Fail(400, "Comment is too long");
        int parentId = intParam(r, "parentId", 0);
        if (parentId > 0) {
            Comment parent = comment(parentId);
            if (parent.jokeId != j.id) throw new Fail(400, "Reply belongs to another joke");
            parentId = parent.parentId > 0 ? parent.parentId : parent.id;
        }
        Comment c = addCommentRow(j, u, parentId, content, Instant.now());
        return new Reply(201, PROTO, commentMsg(c, u).bytes());
    }

    Reply deleteComment(Req r, Comment c) {
        User u = need(r);
        Joke j = jokes.get(c.jokeId);
        if (c.userId != u.id && j.userId != u.id && !u.admin) throw new Fail(403, "You may not delete this comment");
        removeComment(c);
        return status("Comment deleted");
    }

    void removeComment(Comment c) {
        comments.values().removeIf(x -> x.id == c.id || x.parentId == c.id);
    }

    Reply vote(Req r, Comment c) {
        User u = need(r);
        int value = intParam(r, "value", 0);
        if (value != 1 && value != -1) throw new Fail(400, "Vote must be 1 or -1");
        Integer previous = c.votes.get(u.id);
        if (previous != null && previous == value) c.votes.remove(u.id);
        else c.votes.put(u.id, value);
        return ok(new P().z(1, score(c)).z(2, c.votes.getOrDefault(u.id, 0)));
    }

    // ---- activity ----

    /**
     * Comments by others on the user's jokes and new followers, newest first. seen=0 lists only
     * unseen items, seen=1 only seen ones, anything else all.
     */
    Reply activity(Req r) {
        User u = need(r);
        String seen = r.param("seen");
        List<Object[]> items = new ArrayList<>();
        for (Comment c : comments.values()) {
            Joke j = jokes.get(c.jokeId);
            if (j.userId == u.id && c.userId != u.id) items.add(new Object[]{c.createdAt, c.seen, c});
        }
        for (Follow f : follows) if (f.followeeId == u.id) items.add(new Object[]{f.createdAt, f.seen, f});
        if ("0".equals(seen) || "1".equals(seen)) items.removeIf(o -> (Boolean) o[1] != "1".equals(seen));
        items.sort(Comparator.comparing((Object[] o) -> (Instant) o[0]).reversed());
        int[] w = window(r);
        P p = new P();
        for (int i = w[0]; i < Math.min(items.size(), w[0] + w[1]); i++) {
            Object item = items.get(i)[2];
            P m = new P();
            if (item instanceof Comment c) {
                User by = users.get(c.userId);
                m.s(1, "comment").i(2, c.id).s(3, time(c.createdAt)).i(4, by.id).s(5, by.nickname).s(6, by.avatarPath)
                        .s(7, time(by.profileUpdatedAt)).b(8, c.seen).i(9, c.jokeId)
                        .s(10, teaser(jokes.get(c.jokeId).content)).s(11, c.content);
            } else {
                Follow f = (Follow) item;
                User by = users.get(f.followerId);
                m.s(1, "follower").i(2, f.id).s(3, time(f.createdAt)).i(4, by.id).s(5, by.nickname).s(6, by.avatarPath)
                        .s(7, time(by.profileUpdatedAt)).b(8, f.seen);
            }
            p.m(1, m);
        }
        return ok(p.i(2, items.size()).i(3, w[0] / w[1] + 1));
    }

    Reply markCommentSeen(User u, int commentId, boolean strict) {
        Comment c = comments.get(commentId);
        if (c != null && jokes.get(c.jokeId).userId == u.id) c.seen = true;
        else if (strict) throw new Fail(404, "Activity item not found");
        return status("Marked as seen");
    }

    Reply markFollowerSeen(User u, int followerId, boolean strict) {
        boolean found = false;
        for (Follow f : follows) {
            if (f.followeeId == u.id && f.followerId == followerId) {
                f.seen = true;
                found = true;
            }
        }
        if (!found && strict) throw new Fail(404, "Activity item not found");
        return status("Marked as seen");
    }

    /** Comma-separated commentIds and followerIds; unknown ids are skipped. */
    Reply markSeen(Req r) {
        User u = need(r);
        for (int id : idList(r.param("commentIds"))) markCommentSeen(u, id, false);
        for (int id : idList(r.param("followerIds"))) markFollowerSeen(u, id, false);
        return status("Marked as seen");
    }

    // ---- messages ----

    P userMsg(User u, boolean withEmail) {
        return new P().i(1, u.id).s(2, withEmail ? u.email : "").s(3, u.nickname).s(4, u.bio).s(5, u.avatarPath)
                .s(6, u.birthday).s(7, u.gender).s(8, time(u.createdAt)).s(10, time(u.profileUpdatedAt)).b(11, u.admin);
    }

    P jokeMsg(Joke j, User viewer, boolean teaser) {
        User a = users.get(j.userId);
        Category c = category(j.slug);
        int commentCount = 0;
        for (Comment x : comments.values()) if (x.jokeId == j.id) commentCount++;
        return new P().i(1, j.id).s(2, teaser ? teaser(j.content) : j.content).s(3, time(j.createdAt)).i(4, a.id)
                .s(5, a.nickname).s(6, a.avatarPath).s(7, c.slug).s(8, c.name).s(9, a.gender).s(10, a.birthday)
                .s(11, a.bio).d(12, avg(j)).i(13, j.ratings.size()).i(14, commentCount)
                .i(15, viewer != null ? j.ratings.getOrDefault(viewer.id, 0) : 0)
                .b(16, viewer != null && favoritesOf(viewer.id).contains(j.id)).b(17, j.commentsEnabled);
    }

    /** One page of a sorted list, with total, page number and a cursor while more remain. */
    P jokePage(List<Joke> list, int[] w, User viewer, boolean teaser) {
        P p = new P();
        int end = Math.min(list.size(), w[0] + w[1]);
        for (int i = w[0]; i < end; i++) p.m(1, jokeMsg(list.get(i), viewer, teaser));
        p.i(2, list.size()).i(3, w[0] / w[1] + 1);
        if (end < list.size()) p.s(4, Base64.getUrlEncoder().withoutPadding().encodeToString(("o" + end).getBytes(StandardCharsets.UTF_8)));
        return p;
    }

    P commentMsg(Comment c, User viewer) {
        User a = users.get(c.userId);
        return new P().i(1, c.id).s(2, c.content).s(3, time(c.createdAt)).i(4, a.id).s(5, a.nickname)
                .s(6, a.avatarPath).z(7, score(c)).z(8, viewer != null ? c.votes.getOrDefault(viewer.id, 0) : 0)
                .i(9, c.parentId);
    }

    /** Tiny protobuf writer: varints, zigzag sint32, little-endian doubles, length-delimited fields. */
    static final class P {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void varint(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }

        P i(int field, long v) {
            varint((long) field << 3);
            varint(v);
            return this;
        }

        P b(int field, boolean v) {
            return i(field, v ? 1 : 0);
        }

        P z(int field, int v) {
            return i(field, ((v << 1) ^ (v >> 31)) & 0xFFFFFFFFL);
        }

        P d(int field, double v) {
            varint(((long) field << 3) | 1);
            long bits = Double.doubleToLongBits(v);
            for (int k = 0; k < 8; k++) out.write((int) (bits >>> (8 * k)) & 0xFF);
            return this;
        }

        P s(int field, String v) {
            return v == null || v.isEmpty() ? this : raw(field, v.getBytes(StandardCharsets.UTF_8));
        }

        P m(int field, P message) {
            return raw(field, message.bytes());
        }

        P raw(int field, byte[] data) {
            varint(((long) field << 3) | 2);
            varint(data.length);
            out.write(data, 0, data.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // ---- helpers ----

    static final Comparator<Joke> NEWEST = Comparator.comparing((Joke j) -> j.createdAt).thenComparingInt(j -> j.id).reversed();
    static final Comparator<Joke> BEST = Comparator.comparingDouble(JokeServer::avg).thenComparingInt(j -> j.ratings.size())
            .reversed().thenComparing(NEWEST);

    static double avg(Joke j) {
        if (j.ratings.isEmpty()) return 0;
        double sum = 0;
        for (int v : j.ratings.values()) sum += v;
        return sum / j.ratings.size();
    }

    static int score(Comment c) {
        int sum = 0;
        for (int v : c.votes.values()) sum += v;
        return sum;
    }

    static String teaser(String content) {
        if (content.length() <= TEASER_CHARS) return content;
        return content.substring(0, TEASER_CHARS).trim() + "...";
    }

    static String time(Instant t) {
        return t == null ? "" : DateTimeFormatter.ISO_INSTANT.format(t.truncatedTo(ChronoUnit.SECONDS));
    }

    List<Joke> jokesWhere(java.util.function.Predicate<Joke> test) {
        List<Joke> out = new ArrayList<>();
        for (Joke j : jokes.values()) if (test.test(j)) out.add(j);
        return out;
    }

    /** {offset, size}: from the opaque cursor when given, else from page (1-based); size 1..100, default 20. */
    int[] window(Req r) {
        int size = Math.max(1, Math.min(100, intParam(r, "size", 20)));
        String cursor = r.param("cursor");
        if (cursor != null && !cursor.isEmpty()) {
            try {
                String raw = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
                if (raw.startsWith("o")) return new int[]{Math.max(0, Integer.parseInt(raw.substring(1))), size};
            } catch (IllegalArgumentException ignored) {
            }
            throw new Fail(400, "Invalid cursor");
        }
        return new int[]{(Math.max(1, intParam(r, "page", 1)) - 1) * size, size};
    }

    User need(Req r) {
        if (r.user == null) throw new Fail(401, "Login required");
        return r.user;
    }

    static String required(Req r, String name) {
        String v = r.param(name);
        if (v == null) throw new Fail(400, "Missing field: " + name);
        return v;
    }

    static int intParam(Req r, String name, int fallback) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid number: " + name);
        }
    }

    static List<Integer> idList(String csv) {
        List<Integer> out = new ArrayList<>();
        if (csv == null) return out;
        for (String part : csv.split(",")) {
            if (part.trim().matches("\\d{1,9}")) out.add(Integer.parseInt(part.trim()));
        }
        return out;
    }

    Joke joke(int id) {
        Joke j = jokes.get(id);
        if (j == null) throw new Fail(404, "Joke not found");
        return j;
    }

    Comment comment(int id) {
        Comment c = comments.get(id);
        if (c == null) throw new Fail(404, "Comment not found");
        return c;
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    Category category(String slug) {
        for (Category c : categories) if (c.slug.equals(slug)) return c;
        throw new Fail(404, "Category not found");
    }

    User findByEmail(String email) {
        for (User u : users.values()) if (u.email.equals(email)) return u;
        return null;
    }

    Set<Integer> favoritesOf(int userId) {
        return favorites.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    Properties settings() {
        Properties p = new Properties();
        if (settingsFile != null && Files.isRegularFile(settingsFile)) {
            try (Reader in = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                System.err.println("JokeServer: cannot read settings: " + e);
            }
        }
        return p;
    }

    static int intSetting(Properties p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply ok(P p) {
        return ok(p.bytes());
    }

    static Reply ok(byte[] body) {
        return new Reply(200, PROTO, body);
    }

    static Reply status(String message) {
        return ok(new P().s(1, message));
    }

    static Reply error(int code, String message) {
        return new Reply(code, PROTO, new P().s(2, message).bytes());
    }

    @SuppressWarnings("unchecked")
    static void json(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (v instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                json(sb, list.get(i));
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v == null) {
            sb.append("null");
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    // ---- seed data ----

    User addUser(String email, String password, String nickname, boolean admin, Instant at) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        u.salt = HexFormat.of().formatHex(salt);
        u.passwordHash = hash(u.salt, password);
        u.nickname = nickname;
        u.admin = admin;
        u.createdAt = at;
        u.profileUpdatedAt = at;
        users.put(u.id, u);
        return u;
    }

    void addCategory(String lang, String slug, String name, String icon) {
        Category c = new Category();
        c.id = nextId++;
        c.lang = lang;
        c.slug = slug;
        c.name = name;
        c.icon = icon;
        categories.add(c);
    }

    Joke addJoke(User author, String slug, String content, Instant at) {
        Joke j = new Joke();
        j.id = nextId++;
        j.userId = author.id;
        j.slug = slug;
        j.content = content;
        j.createdAt = at;
        jokes.put(j.id, j);
        return j;
    }

    Comment addCommentRow(Joke j, User author, int parentId, String content, Instant at) {
        Comment c = new Comment();
        c.id = nextId++;
        c.jokeId = j.id;
        c.userId = author.id;
        c.parentId = parentId;
        c.content = content;
        c.createdAt = at;
        comments.put(c.id, c);
        return c;
    }

    void addFollow(User follower, User followee, Instant at) {
        Follow f = new Follow();
        f.id = nextId++;
        f.followerId = follower.id;
        f.followeeId = followee.id;
        f.createdAt = at;
        follows.add(f);
    }

    void seed() {
        Instant now = Instant.now();
        User admin = addUser("admin@example.com", "admin-pass-1", "Admin", true, now.minus(Duration.ofDays(60)));
        User anna = addUser("anna@example.com", "anna-pass-1", "Anna", false, now.minus(Duration.ofDays(40)));
        User ben = addUser("ben@example.com", "ben-pass-1", "Ben", false, now.minus(Duration.ofDays(35)));
        User clara = addUser("clara@example.com", "clara-pass-1", "Clara", false, now.minus(Duration.ofDays(30)));
        anna.bio = "Sammelt Flachwitze seit der Grundschule.";
        anna.gender = "female";
        anna.birthday = "1990-04-12";
        ben.bio = "Puns are my love language.";
        ben.gender = "male";
        addCategory("de", "flachwitze", "Flachwitze", "one_liner");
        addCategory("de", "tierwitze", "Tierwitze", "animal");
        addCategory("de", "fritzchen", "Fritzchen-Witze", "little_johnny");
        addCategory("en", "one-liners", "One-Liners", "one_liner");
        addCategory("en", "animal-jokes", "Animal Jokes", "animal");
        addCategory("en", "knock-knock", "Knock Knock", "knock_knock");
        Object[][] seedJokes = {
            {"flachwitze", anna, "Was sitzt auf dem Baum und winkt? Ein Huhu."},
            {"flachwitze", ben, "Treffen sich zwei Jäger. Beide tot."},
            {"flachwitze", clara, "Was ist grün und klopft an die Tür? Ein Klopfsalat."},
            {"flachwitze", admin, "Ein Mann kommt in die Bäckerei: „Haben Sie Brötchen von gestern?“ – „Ja.“ – "
                    + "„Dann hätten Sie gestern eben weniger backen sollen!“"},
            {"tierwitze", ben, "Zwei Kühe stehen auf der Weide. Sagt die eine: „Muh.“ Sagt die andere: „Das wollte ich auch gerade sagen.“"},
            {"tierwitze", clara, "Sagt der Igel zum Kaktus: „Bist du meine Mama?“"},
            {"tierwitze", anna, "Was macht eine Kuh, wenn sie sich langweilt? Sie guckt Muhvies."},
            {"fritzchen", clara, "Die Lehrerin fragt: „Fritzchen, was ist 7 mal 7?“ – „Ganz feiner Sand, Frau Lehrerin.“"},
            {"fritzchen", ben, "Fritzchen kommt zu spät. „Warum?“, fragt die Lehrerin. – „Am Schild stand doch: Schule – bitte langsam fahren!“"},
            {"fritzchen", anna, "„Fritzchen, nenne mir fünf Tiere aus Afrika.“ – „Drei Löwen und zwei Elefanten.“"},
            {"one-liners", anna, "I told my wife she was drawing her eyebrows too high. She looked surprised."},
            {"one-liners", ben, "I'm reading a book about anti-gravity. It's impossible to put down."},
            {"one-liners", clara, "I used to play piano by ear, but now I use my hands."},
            {"one-liners", admin, "I asked the librarian whether the library had any books on paranoia. She whispered: "
                    + "\"They're right behind you.\" I have not been able to read in peace since."},
            {"animal-jokes", clara, "What do you call a fish wearing a bowtie? Sofishticated."},
            {"animal-jokes", anna, "Why don't elephants use computers? They're afraid of the mouse."},
            {"animal-jokes", ben, "What do you call a sleeping bull? A bulldozer."},
            {"knock-knock", ben, "Knock knock. Who's there? Lettuce. Lettuce who? Lettuce in, it's cold out here!"},
            {"knock-knock", anna, "Knock knock. Who's there? Boo. Boo who? Don't cry, it's only a joke."},
            {"knock-knock", clara, "Knock knock. Who's there? Interrupting cow. Interrupting c— MOO!"},
        };
        List<Joke> made = new ArrayList<>();
        for (int i = 0; i < seedJokes.length; i++) {
            made.add(addJoke((User) seedJokes[i][1], (String) seedJokes[i][0], (String) seedJokes[i][2],
                    now.minus(Duration.ofHours(6L * (seedJokes.length - i)))));
        }
        User[] raters = {admin, anna, ben, clara};
        for (int i = 0; i < made.size(); i++) {
            for (int k = 0; k < (i % 4); k++) {
                User rater = raters[(i + k) % 4];
                if (rater.id != made.get(i).userId) made.get(i).ratings.put(rater.id, 1 + (i * 7 + k * 3) % 5);
            }
        }
        Joke huhu = made.get(0), bulldozer = made.get(16), bowtie = made.get(14);
        Comment top = addCommentRow(huhu, ben, 0, "So flach, dass er schon wieder gut ist.", now.minus(Duration.ofHours(5)));
        addCommentRow(huhu, clara, top.id, "Finde ich auch!", now.minus(Duration.ofHours(4)));
        addCommentRow(huhu, admin, 0, "Klassiker.", now.minus(Duration.ofHours(3)));
        addCommentRow(bulldozer, anna, 0, "Haha, a classic.", now.minus(Duration.ofHours(2)));
        addCommentRow(bowtie, ben, 0, "Fintastic.", now.minus(Duration.ofHours(1)));
        top.votes.put(anna.id, 1);
        top.votes.put(clara.id, 1);
        addFollow(ben, anna, now.minus(Duration.ofHours(10)));
        addFollow(clara, anna, now.minus(Duration.ofHours(9)));
        addFollow(anna, clara, now.minus(Duration.ofHours(8)));
        favoritesOf(anna.id).add(made.get(11).id);
        favoritesOf(anna.id).add(made.get(14).id);
    }
}

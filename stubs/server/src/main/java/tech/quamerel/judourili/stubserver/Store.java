/*
 * In-memory data of the stand-in backend (see StubServer): entities as JSON objects with the wire keys the
 * app parses, loaded from seed.json at start. Keys starting with '_' are internal and never sent. Nothing is
 * persisted. Callers hold the Store's lock (StubServer runs every request inside synchronized(store)).
 */
package tech.quamerel.judourili.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {
    static final Set<String> FAVOURABLE = Set.of("sentence", "status", "comment", "post", "poem", "subject", "buzzword", "diary");
    static final Set<String> COMMENTABLE = Set.of("sentence", "post", "poem", "subject", "buzzword", "status", "diary");
    static final Set<String> COLLECTABLE = Set.of("sentence", "post", "poem", "comment", "buzzword");
    static final Set<String> HISTORY = Set.of("sentence", "post", "poem", "subject", "buzzword");

    final Gson gson = new Gson();
    final Random random = new Random();
    final JsonObject seed;
    final Map<String, Map<String, JsonObject>> db = new HashMap<>();
    /** "uid|kind|id" */
    final Set<String> favs = new LinkedHashSet<>(), follows = new LinkedHashSet<>();
    /** collection id -> item ids (uuid for sentences) */
    final Map<String, LinkedHashSet<String>> entries = new HashMap<>();
    /** uid -> "kind|id", most recent last */
    final Map<String, LinkedHashSet<String>> history = new HashMap<>();
    final List<JsonObject> notifications = new ArrayList<>(), activities = new ArrayList<>(), ledger = new ArrayList<>();
    final List<JsonObject> errata = new ArrayList<>(), reports = new ArrayList<>(), contributions = new ArrayList<>();
    /** "uid|notification id" of read notifications */
    final Set<String> read = new LinkedHashSet<>();
    final Set<String> tasksDone = new LinkedHashSet<>(), invites = new LinkedHashSet<>();
    final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>();
    final Map<String, Integer> redeemCodes = new HashMap<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** Ad placements as the ad operator booked them (none unless a test books some). */
    JsonArray ads = new JsonArray();
    final Map<String, byte[]> uploads = new HashMap<>();
    private long nextId = 100000;

    Store() {
        seed = JsonParser.parseReader(new InputStreamReader(
                Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        long t = now();
        String[][] lists = {{"user", "users"}, {"author", "authors"}, {"reference", "references"}, {"tag", "tags"},
                {"sentence", "sentences"}, {"poem", "poems"}, {"post", "posts"}, {"buzzword", "buzzwords"},
                {"subject", "subjects"}, {"status", "statuses"}, {"diary", "diaries"}, {"comment", "comments"},
                {"collection", "collections"}, {"font", "fonts"}, {"product", "products"}};
        for (String[] l : lists) {
            db.put(l[0], new LinkedHashMap<>());
            JsonArray a = seed.getAsJsonArray(l[1]);
            for (int i = 0; i < a.size(); i++) {
                JsonObject e = a.get(i).getAsJsonObject();
                if (!e.has("created_at")) e.addProperty("created_at", t - (a.size() - i) * 3 * 3600L);
                put(l[0], e);
            }
        }
        for (JsonObject c : all("collection")) {
            LinkedHashSet<String> items = new LinkedHashSet<>();
            for (JsonElement x : c.getAsJsonArray("_items")) items.add(x.getAsString());
            entries.put(id("collection", c), items);
        }
        for (JsonElement f : seed.getAsJsonArray("follows")) follows.add(join(f.getAsJsonArray()));
        for (JsonElement f : seed.getAsJsonArray("favourites")) favs.add(join(f.getAsJsonArray()));
        for (JsonElement a : seed.getAsJsonArray("activities")) {
            JsonArray x = a.getAsJsonArray();
            activity(x.get(0).getAsString(), x.get(1).getAsString(), x.get(2).getAsString(), x.get(3).getAsString(), x.size() > 4 ? x.get(4).getAsString() : null);
        }
        for (JsonObject c : all("comment")) {
            if (c.has("_reply_to")) {
                JsonObject parent = get("comment", c.get("_reply_to").getAsString());
                c.addProperty("thread_id", parent.get("thread_id").getAsString());
            } else c.addProperty("thread_id", id("comment", c));
        }
        JsonObject inform = new JsonObject();
        inform.addProperty("_to", "*");
        inform.addProperty("_cat", "inform");
        JsonObject ann = new JsonObject();
        ann.addProperty("content", "欢迎来到这里，每天读一句好句子。");
        ann.addProperty("button_name", "去看看");
        ann.addProperty("scheme_url", "judou://sentences/list");
        inform.add("announcement", ann);
        addNotification(inform);
    }

    private static String join(JsonArray a) {
        return a.get(0).getAsString() + "|" + a.get(1).getAsString() + "|" + a.get(2).getAsString();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    synchronized long newId() { return ++nextId; }

    static String idKey(String kind) { return kind.equals("user") ? "uid" : kind.equals("sentence") ? "uuid" : "id"; }

    static String id(String kind, JsonObject e) { return e.get(idKey(kind)).getAsString(); }

    void put(String kind, JsonObject e) { db.get(kind).put(id(kind, e), e); }

    List<JsonObject> all(String kind) { return new ArrayList<>(db.get(kind).values()); }

    JsonObject get(String kind, String id) { return id == null ? null : db.get(kind).get(id); }

    JsonObject find(String kind, String id) {
        JsonObject e = get(kind, id);
        if (e == null) throw new ApiError(404, 40400, "内容不存在或已删除");
        return e;
    }

    static String str(JsonObject e, String k) {
        JsonElement v = e.get(k);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static boolean bool(JsonObject e, String k) { JsonElement v = e.get(k); return v != null && !v.isJsonNull() && v.getAsBoolean(); }

    static long num(JsonObject e, String k) { JsonElement v = e.get(k); return v == null || v.isJsonNull() ? 0 : v.getAsLong(); }

    /** Private items are seen by their owner only. */
    static boolean visible(JsonObject e, String me) { return !bool(e, "is_private") || (me != null && me.equals(str(e, "_uid"))); }

    List<JsonObject> where(String kind, Predicate<JsonObject> p) { return all(kind).stream().filter(p).collect(Collectors.toList()); }

    static <T> List<T> newestFirst(List<T> l) { List<T> r = new ArrayList<>(l); java.util.Collections.reverse(r); return r; }

    // ---- daily rotation: offset 0 = today, 1 = yesterday ...
    List<JsonObject> pool(String kind) {
        return kind.equals("sentence") ? where("sentence", s -> bool(s, "_official") && !bool(s, "is_private")) : all(kind);
    }

    JsonObject daily(String kind, int offset) {
        List<JsonObject> p = pool(kind);
        return p.isEmpty() ? null : p.get((int) Math.floorMod(LocalDate.now().toEpochDay() - offset, (long) p.size()));
    }

    List<JsonObject> dailyList(String kind) {
        List<JsonObject> r = new ArrayList<>();
        for (int i = 0; i < pool(kind).size(); i++) r.add(daily(kind, i));
        return r;
    }

    JsonObject pick(List<JsonObject> l) { return l.isEmpty() ? null : l.get(random.nextInt(l.size())); }

    // ---- relations
    int favCount(String kind, String id) { String k = "|" + kind + "|" + id; return (int) favs.stream().filter(f -> f.endsWith(k)).count(); }

    List<JsonObject> commentsOn(String kind, String id) {
        return where("comment", c -> kind.equals(str(c, "_type")) && id.equals(str(c, "_target")));
    }

    boolean collected(String me, String kind, String id) {
        if (me == null) return false;
        for (JsonObject c : all("collection"))
            if (me.equals(str(c, "_uid")) && kind.equals(str(c, "category")) && entries.get(id("collection", c)).contains(id)) return true;
        return false;
    }

    JsonObject defaultCollection(String me, String category) {
        for (JsonObject c : all("collection"))
            if (me.equals(str(c, "_uid")) && category.equals(str(c, "category")) && bool(c, "is_default")) return c;
        return null;
    }

    int points(String uid) { return ledger.stream().filter(l -> uid.equals(str(l, "_uid"))).mapToInt(l -> l.get("amount").getAsInt()).sum(); }

    void addPoints(String uid, int amount, String name) {
        JsonObject l = new JsonObject();
        l.addProperty("_uid", uid);
        l.addProperty("amount", amount);
        l.addProperty("name", name);
        l.addProperty("created_at", now());
        ledger.add(l);
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject u : all("user")) if (phone != null && phone.equals(str(u, "_phone"))) return u;
        return null;
    }

    void addNotification(JsonObject n) {
        n.addProperty("id", newId());
        n.addProperty("created_at", now());
        notifications.add(n);
    }

    /** A notification to `to` about `sender` acting on something; none for one's own actions. */
    void notify(String to, String cat, String sender, String message, String content, String scheme, String thread) {
        if (to == null || to.equals(sender)) return;
        JsonObject n = new JsonObject();
        n.addProperty("_to", to);
        n.addProperty("_cat", cat);
        n.addProperty("_sender", sender);
        n.addProperty("notify_message", message);
        JsonObject o = new JsonObject();
        o.addProperty("content", content);
        o.addProperty("scheme_url", scheme);
        if (thread != null) o.addProperty("thread_id", thread);
        n.add("notifiable", o);
        addNotification(n);
    }

    boolean unread(JsonObject n, String me) {
        String to = str(n, "_to");
        return ("*".equals(to) || me.equals(to)) && !read.contains(me + "|" + str(n, "id"));
    }

    JsonObject unreadCounts(String me) {
        JsonObject r = new JsonObject();
        int total = 0;
        for (String cat : List.of("inform", "follow", "favourite", "comment", "collection")) {
            int n = me == null ? 0 : (int) notifications.stream().filter(x -> cat.equals(str(x, "_cat")) && unread(x, me)).count();
            r.addProperty(cat, n);
            total += n;
        }
        r.addProperty("count", total);
        return r;
    }

    void activity(String actor, String action, String kind, String id, String from) {
        JsonObject a = new JsonObject();
        a.addProperty("id", newId());
        a.addProperty("action", action);
        a.addProperty("_actor", actor);
        a.addProperty("_kind", kind);
        a.addProperty("_id", id);
        if (from != null) { JsonObject m = new JsonObject(); m.addProperty("from", from); a.add("meta", m); }
        a.addProperty("created_at", now());
        activities.add(a);
    }

    /** Owner uid of a favourable/collectable item, for notifications. */
    String owner(String kind, String id) { JsonObject e = get(kind, id); return e == null ? null : str(e, "_uid"); }

    // ---- rendering
    static JsonObject publicCopy(JsonObject e) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.entrySet()) if (!x.getKey().startsWith("_")) o.add(x.getKey(), x.getValue().deepCopy());
        return o;
    }

    JsonObject user(String uid, String me) {
        JsonObject u = get("user", uid);
        if (u == null) return null;
        JsonObject o = publicCopy(u);
        o.addProperty("sentences_count", where("sentence", s -> uid.equals(str(s, "_uid"))).size());
        o.addProperty("creation_count", where("sentence", s -> uid.equals(str(s, "_uid"))).size()
                + where("status", s -> uid.equals(str(s, "_uid"))).size() + where("diary", s -> uid.equals(str(s, "_uid"))).size());
        o.addProperty("favourites_count", favs.stream().filter(f -> f.startsWith(uid + "|")).count());
        long following = follows.stream().filter(f -> f.startsWith(uid + "|")).count();
        o.addProperty("subscriptions_count", following);
        o.addProperty("followings_count", following);
        o.addProperty("followers_count", follows.stream().filter(f -> f.endsWith("|user|" + uid)).count());
        o.addProperty("collections_count", where("collection", c -> uid.equals(str(c, "_uid"))).size());
        o.addProperty("likes_count", favs.stream().filter(f -> { String[] p = f.split("\\|"); return uid.equals(owner(p[1], p[2])); }).count());
        long exp = num(u, "_member_until");
        o.addProperty("is_member", exp > now());
        o.addProperty("is_year_member", exp > now() && bool(u, "_year"));
        o.addProperty("member_expired_at", exp);
        o.addProperty("points", points(uid));
        o.addProperty("is_bind_phone", u.has("_phone"));
        o.addProperty("is_self", uid.equals(me));
        o.addProperty("is_followed", me != null && follows.contains(me + "|user|" + uid));
        for (String f : List.of("invalid_nickname", "is_root", "is_baned", "is_closed")) o.addProperty(f, false);
        o.addProperty("is_alpha_tester", bool(u, "_invited"));
        return o;
    }

    boolean isMember(String uid) { JsonObject u = get("user", uid); return u != null && num(u, "_member_until") > now(); }

    JsonObject view(String kind, JsonObject e, String me) {
        if (kind.equals("user")) return user(id("user", e), me);
        JsonObject o = publicCopy(e);
        String id = id(kind, e), uid = str(e, "_uid");
        if (FAVOURABLE.contains(kind)) {
            o.addProperty("favourite_count", favCount(kind, id));
            o.addProperty("is_favourite", me != null && favs.contains(me + "|" + kind + "|" + id));
        }
        if (COMMENTABLE.contains(kind)) o.addProperty("comment_count", commentsOn(kind, id).size());
        if (COLLECTABLE.contains(kind)) o.addProperty("is_collected", collected(me, kind, id));
        if (Set.of("sentence", "poem", "post", "buzzword", "subject").contains(kind)) o.addProperty("i_s_e", false);
        if (Set.of("sentence", "poem", "post", "buzzword", "subject", "status").contains(kind))
            o.addProperty("share_url", "~base~/share/" + kind + "/" + id);
        if (uid != null && !kind.equals("collection")) o.add("user", user(uid, me));
        boolean mine = uid != null && uid.equals(me);
        switch (kind) {
            case "sentence":
                o.addProperty("is_editable", mine);
                if (!o.has("is_private")) o.addProperty("is_private", false);
                if (e.has("_author")) o.add("author", view("author", get("author", str(e, "_author")), me));
                if (e.has("_reference")) o.add("reference", view("reference", get("reference", str(e, "_reference")), me));
                JsonArray tags = new JsonArray();
                if (e.has("_tags")) for (JsonElement t : e.getAsJsonArray("_tags")) tags.add(view("tag", get("tag", t.getAsString()), me));
                o.add("tags", tags);
                if (!o.has("pictures")) o.add("pictures", new JsonArray());
                o.addProperty("is_ad", false);
                break;
            case "status": case "diary":
                o.addProperty("is_editable", mine);
                o.addProperty("is_deleteable", mine);
                o.addProperty("is_ad", false);
                if (!o.has("is_private")) o.addProperty("is_private", false);
                if (kind.equals("status")) {
                    List<JsonObject> cs = commentsOn("status", id);
                    long last = cs.stream().mapToLong(c -> num(c, "id")).max().orElse(0);
                    o.addProperty("last_comment_id", last);
                    o.addProperty("last_active_mark", cs.stream().mapToLong(c -> num(c, "created_at")).max().orElse(num(e, "created_at")));
                }
                break;
            case "comment":
                o.addProperty("is_self", mine);
                o.addProperty("is_ad", false);
                if (e.has("_reply_to")) {
                    JsonObject p = get("comment", str(e, "_reply_to"));
                    if (p != null) { JsonObject pv = publicCopy(p); pv.add("user", user(str(p, "_uid"), me)); o.add("reply_to_comment", pv); }
                } else {
                    List<JsonObject> replies = where("comment", c -> id.equals(str(c, "thread_id")) && c.has("_reply_to"));
                    JsonArray r = new JsonArray();
                    for (JsonObject c : replies.subList(0, Math.min(3, replies.size()))) { JsonObject cv = publicCopy(c); cv.add("user", user(str(c, "_uid"), me)); r.add(cv); }
                    o.add("replies", r);
                    o.addProperty("comment_count", replies.size());
                }
                break;
            case "author": case "reference":
                o.addProperty("followers_count", follows.stream().filter(f -> f.endsWith("|" + kind + "|" + id)).count());
                o.addProperty("is_followed", me != null && follows.contains(me + "|" + kind + "|" + id));
                o.addProperty("sentences_count", where("sentence", s -> id.equals(str(s, "_" + kind)) && !bool(s, "is_private")).size());
                if (!o.has("is_locked")) o.addProperty("is_locked", false);
                break;
            case "tag":
                o.addProperty("scheme_url", Routes.scheme("tag", id));
                break;
            case "subject":
                LinkedHashSet<String> who = new LinkedHashSet<>();
                for (JsonObject c : commentsOn("subject", id)) who.add(str(c, "_uid"));
                JsonArray at = new JsonArray();
                for (String w : who) if (at.size() < 6) at.add(user(w, me));
                o.add("attenders", at);
                o.addProperty("attendees_count", who.size());
                break;
            case "collection":
                o.addProperty("collectable_count", entries.get(id).size());
                o.addProperty("is_self", mine);
                break;
            default:
        }
        return o;
    }

    List<JsonElement> views(String kind, List<JsonObject> l, String me) {
        return l.stream().filter(x -> x != null).map(x -> (JsonElement) view(kind, x, me)).collect(Collectors.toList());
    }

    /** Text searched by `q` for each kind. */
    static String text(JsonObject e) {
        StringBuilder b = new StringBuilder();
        for (String k : List.of("content", "title", "summary", "name", "nickname", "description", "author_s", "subtitle"))
            if (e.has(k) && e.get(k).isJsonPrimitive()) b.append(e.get(k).getAsString()).append('\n');
        return b.toString();
    }

    void viewed(String me, String kind, String id) {
        if (me == null || !HISTORY.contains(kind)) return;
        LinkedHashSet<String> h = history.computeIfAbsent(me, k -> new LinkedHashSet<>());
        h.remove(kind + "|" + id);
        h.add(kind + "|" + id);
    }
}

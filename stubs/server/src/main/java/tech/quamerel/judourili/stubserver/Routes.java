/*
 * Route table of the stand-in backend (see StubServer): one block per resource family, paths relative to
 * <base>/api/ as in the app's api/*.kt interfaces (and, for the interfaces missing from the app, the paths
 * proposed in shared/backend.md section 1b).
 */
package tech.quamerel.judourili.stubserver;

import static tech.quamerel.judourili.stubserver.Store.bool;
import static tech.quamerel.judourili.stubserver.Store.now;
import static tech.quamerel.judourili.stubserver.Store.num;
import static tech.quamerel.judourili.stubserver.Store.str;
import static tech.quamerel.judourili.stubserver.Store.visible;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tech.quamerel.judourili.stubserver.StubServer.Req;

final class Routes {
    private Routes() {}

    // ---- helpers

    static JsonObject msg(String m) { JsonObject o = new JsonObject(); o.addProperty("msg", m); return o; }

    static ApiError bad(String m) { return new ApiError(400, 40000, m); }

    static ApiError forbidden() { return new ApiError(403, 40300, "无权操作"); }

    /** Paged envelope {data, page:{current, per_page}}; `raw` is sliced first, then rendered. */
    static JsonObject page(Req r, List<JsonObject> raw, Function<JsonObject, JsonElement> render) {
        int cur = Math.max(1, r.i("page", 1)), per = Math.max(1, r.i("per_page", 20));
        JsonArray data = new JsonArray();
        for (int i = (cur - 1) * per; i < Math.min(raw.size(), cur * per); i++) {
            JsonElement v = render.apply(raw.get(i));
            if (v != null) data.add(v);
        }
        JsonObject o = new JsonObject(), p = new JsonObject();
        p.addProperty("current", cur);
        p.addProperty("per_page", per);
        o.add("data", data);
        o.add("page", p);
        return o;
    }

    /** In-app link to an item, as the app's router reads it. */
    static String scheme(String kind, String id) {
        return kind.equals("sentence") ? "judou://sentence/detail?uuid=" + id : kind.equals("diary") ? "" : "judou://" + kind + "/detail?id=" + id;
    }

    static JsonObject page(Req r, String kind, List<JsonObject> raw) { return page(r, raw, e -> r.st.view(kind, e, r.me)); }

    static JsonArray array(List<? extends JsonElement> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }

    static JsonObject detail(Req r, String kind, String id) {
        JsonObject e = r.st.find(kind, id);
        if (!visible(e, r.me)) throw new ApiError(404, 40400, "内容不存在或已删除");
        r.st.viewed(r.me, kind, id);
        return r.st.view(kind, e, r.me);
    }

    static JsonObject owned(Req r, String kind, String id) {
        JsonObject e = r.st.find(kind, id);
        if (!r.need().equals(str(e, "_uid"))) throw forbidden();
        return e;
    }

    static JsonArray pictures(Req r, String urls) {
        JsonArray a = new JsonArray();
        if (urls != null) for (String u : urls.split(",")) if (!u.isBlank()) {
            JsonObject p = new JsonObject();
            p.addProperty("id", r.st.newId());
            p.addProperty("url", u.trim());
            p.addProperty("raw", u.trim());
            a.add(p);
        }
        return a;
    }

    static void task(Store st, String uid, int id) {
        for (String group : List.of("daily", "newbie"))
            for (JsonElement t : st.seed.getAsJsonObject("tasks").getAsJsonArray(group)) {
                JsonObject task = t.getAsJsonObject();
                if (task.get("id").getAsInt() != id) continue;
                String key = uid + "|" + id + (group.equals("daily") ? "|" + LocalDate.now() : "");
                if (st.tasksDone.add(key)) st.addPoints(uid, task.get("amount").getAsInt(), str(task, "name"));
            }
    }

    static JsonObject newItem(Req r, String kind) {
        JsonObject e = new JsonObject();
        e.addProperty(Store.idKey(kind), r.st.newId());
        e.addProperty("_uid", r.need());
        e.addProperty("created_at", now());
        return e;
    }

    static List<JsonObject> byOwner(Store st, String kind, String uid, String me) {
        return Store.newestFirst(st.where(kind, x -> uid.equals(str(x, "_uid")) && visible(x, me)));
    }

    static List<JsonObject> sorted(List<JsonObject> l, String order, Store st, String kind) {
        List<JsonObject> r = Store.newestFirst(l);
        if ("hot".equals(order) || "featured".equals(order))
            r.sort(Comparator.comparingInt((JsonObject x) -> -st.favCount(kind, Store.id(kind, x))));
        return r;
    }

    // ---- the table

    static void register(StubServer s) {
        content(s);
        social(s);
        account(s);
        shop(s);
    }

    private static void content(StubServer s) {
        // sentences
        s.route("GET", "v2/sentences/today", r -> r.st.view("sentence", r.st.daily("sentence", 0), r.me));
        s.route("GET", "v2/sentences/random", r -> r.st.view("sentence", r.st.pick(r.st.where("sentence", x -> !bool(x, "is_private"))), r.me));
        s.route("GET", "v2/sentences/featured_issues", r -> {
            List<JsonObject> issues = new ArrayList<>();
            for (JsonElement i : r.st.seed.getAsJsonArray("featured_issues")) issues.add(i.getAsJsonObject());
            return page(r, issues, i -> { JsonObject o = new JsonObject(); o.add("title", i.get("title")); o.add("date", i.get("date")); return o; });
        });
        s.route("GET", "v2/sentences/featured_issues/{}", r -> {
            for (JsonElement i : r.st.seed.getAsJsonArray("featured_issues"))
                if (r.arg(0).equals(str(i.getAsJsonObject(), "date"))) {
                    List<JsonObject> l = new ArrayList<>();
                    for (JsonElement u : i.getAsJsonObject().getAsJsonArray("sentences")) l.add(r.st.get("sentence", u.getAsString()));
                    l.removeIf(x -> x == null);
                    return page(r, "sentence", l);
                }
            throw new ApiError(404, 40400, "没有这一期");
        });
        s.route("GET", "v2/sentences/{}", r -> detail(r, "sentence", r.arg(0)));
        s.route("GET", "v2/sentences", r -> {
            String f = r.s("filter");
            List<JsonObject> l = "featured".equals(f) ? r.st.where("sentence", x -> bool(x, "_featured"))
                    : "latest".equals(f) ? Store.newestFirst(r.st.where("sentence", x -> !bool(x, "is_private")))
                    : r.st.dailyList("sentence");
            return page(r, "sentence", l);
        });
        s.route("POST", "v2/sentences", r -> {
            JsonObject e = newItem(r, "sentence");
            e.addProperty("uuid", UUID.randomUUID().toString());
            e.addProperty("is_private", false);
            editSentence(r, e);
            r.st.put("sentence", e);
            String from = e.has("_author") ? "author" : e.has("_reference") ? "reference" : "user";
            r.st.activity(r.me, "create_sentence", "sentence", str(e, "uuid"), from);
            task(r.st, r.me, 2);
            return r.st.view("sentence", e, r.me);
        });
        s.route("PUT", "v2/sentences/{}", r -> {
            JsonObject e = owned(r, "sentence", r.arg(0));
            editSentence(r, e);
            return r.st.view("sentence", e, r.me);
        });
        s.route("DELETE", "v2/sentences/{}", r -> {
            owned(r, "sentence", r.arg(0));
            r.st.db.get("sentence").remove(r.arg(0));
            return msg("已删除");
        });

        // poems, posts, buzzwords, subjects: a daily item, a random one, one by id, the archive
        for (String[] k : new String[][]{{"poem", "poems"}, {"post", "posts"}, {"buzzword", "buzzwords"}, {"subject", "subjects"}}) {
            String kind = k[0], p = "v2/" + k[1];
            s.route("GET", p + "/today", r -> r.st.view(kind, r.st.daily(kind, 0), r.me));
            s.route("GET", p + "/random", r -> r.st.view(kind, r.st.pick(r.st.all(kind)), r.me));
            s.route("GET", p + "/history", r -> page(r, kind, r.st.dailyList(kind)));
            s.route("GET", p + "/{}", r -> detail(r, kind, r.arg(0)));
            s.route("GET", p, r -> page(r, kind, r.st.dailyList(kind)));
        }

        // tags
        s.route("GET", "v2/tags", r -> array(r.st.views("tag",
                r.st.where("tag", t -> r.s("filter") == null || r.s("filter").equals(str(t, "_group"))), r.me)));
        s.route("GET", "v2/tags/{}/random_sentences", r -> {
            Set<String> ex = Set.of(r.s("exclude", "").split(","));
            List<JsonObject> l = r.st.where("sentence", x -> !bool(x, "is_private") && hasTag(x, r.arg(0)) && !ex.contains(str(x, "uuid")));
            Collections.shuffle(l, r.st.random);
            return array(r.st.views("sentence", l.subList(0, Math.min(10, l.size())), r.me));
        });
        s.route("GET", "v2/tags/{}/sentences", r -> {
            r.st.find("tag", r.arg(0));
            List<JsonObject> l = r.st.where("sentence", x -> !bool(x, "is_private") && hasTag(x, r.arg(0)));
            if ("featured".equals(r.s("sort"))) l.removeIf(x -> !bool(x, "_featured"));
            return page(r, "sentence", Store.newestFirst(l));
        });
        s.route("GET", "v2/tags/{}", r -> r.st.view("tag", r.st.find("tag", r.arg(0)), r.me));

        // authors and references (出处)
        for (String kind : List.of("author", "reference")) {
            String p = "v2/" + kind + "s";
            s.route("GET", p + "/{}/sentences", r -> {
                r.st.find(kind, r.arg(0));
                String order = r.s("order_by", r.s("filter", r.s("sort")));
                return page(r, "sentence", sorted(r.st.where("sentence", x -> r.arg(0).equals(str(x, "_" + kind)) && !bool(x, "is_private")), order, r.st, "sentence"));
            });
            s.route("GET", p + "/{}", r -> r.st.view(kind, r.st.find(kind, r.arg(0)), r.me));
            s.route("POST", p, r -> {
                JsonObject e = newItem(r, kind);
                e.addProperty("name", r.req("name"));
                e.addProperty("description", r.s("description", ""));
                e.addProperty("cover_url", r.s("cover_url", "~base~/files/img/cccccc.png"));
                e.addProperty("is_verified", false);
                if (kind.equals("reference")) {
                    e.addProperty("type", r.s("type", "other"));
                    for (JsonElement t : r.st.seed.getAsJsonArray("ref_types"))
                        if (str(t.getAsJsonObject(), "value").equals(str(e, "type"))) e.add("reference_type", t.getAsJsonObject().get("value"));
                }
                r.st.put(kind, e);
                return r.st.view(kind, e, r.me);
            });
        }
        s.route("GET", "v2/common/ref_types", r -> r.st.seed.get("ref_types"));

        s.route("GET", "v2/search", r -> {
            String type = r.s("type", "sentence"), q = r.s("q", "").toLowerCase();
            if (!r.st.db.containsKey(type) || Set.of("comment", "collection", "font", "product", "diary", "status", "tag").contains(type))
                throw bad("不支持的搜索类型");
            return page(r, type, r.st.where(type, x -> visible(x, r.me) && Store.text(x).toLowerCase().contains(q)));
        });

        s.route("GET", "v2/issues/v1", r -> find(r));

        // share pictures and colours
        s.route("GET", "v2/pictures/random", r -> r.st.pick(allPictures(r.st, null)));
        s.route("GET", "v9/tool_groups", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement g : r.st.seed.getAsJsonArray("tool_groups")) l.add(g.getAsJsonObject());
            return page(r, l, g -> { JsonObject o = new JsonObject(); o.add("id", g.get("id")); o.add("name", g.get("name")); return o; });
        });
        s.route("GET", "v9/tool_groups/{}/pictures", r -> page(r, allPictures(r.st, r.arg(0)), x -> x));
        s.route("GET", "v2/pictures/pure_color", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement c : r.st.seed.getAsJsonArray("colors")) l.add(c.getAsJsonObject());
            return page(r, l, x -> x);
        });

        // widgets
        s.route("GET", "v2/widgets", r -> {
            List<JsonObject> cates = new ArrayList<>();
            for (JsonElement c : r.st.seed.getAsJsonArray("widgets")) {
                JsonObject cate = c.getAsJsonObject().deepCopy();
                JsonArray ws = new JsonArray();
                for (JsonElement w : cate.getAsJsonArray("widgets")) {
                    JsonObject o = r.st.seed.getAsJsonObject("widget_defaults").deepCopy();
                    w.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), x.getValue()));
                    ws.add(o);
                }
                cate.add("widgets", ws);
                cates.add(cate);
            }
            return page(r, cates, x -> x);
        });
        s.route("GET", "v2/widgets/daily", r -> {
            String source = r.s("source", "official");
            List<JsonObject> l = source.equals("favourite") ? favourites(r.st, r.need(), "sentence")
                    : source.equals("collection") ? collectionItems(r, r.st.find("collection", r.s("collection_id")))
                    : r.st.dailyList("sentence");
            int n = Math.max(1, Math.min(10, 24 * 60 / Math.max(1, r.i("interval", 720))));
            return array(l.subList(0, Math.min(n, l.size())).stream().map(x -> widgetSentence(r.st, x)).collect(Collectors.toList()));
        });
        s.route("GET", "v2/widgets/lucky", r -> widgetSentence(r.st, r.st.pick(r.st.where("sentence", x -> !bool(x, "is_private")))));
    }

    static void editSentence(Req r, JsonObject e) {
        e.addProperty("content", r.req("content"));
        for (String k : List.of("author", "reference")) {
            String v = r.s(k + "_id");
            if (v != null && !v.isEmpty() && !v.equals("0")) { r.st.find(k, v); e.addProperty("_" + k, v); }
        }
        if (r.s("picture_urls") != null) e.add("pictures", pictures(r, r.s("picture_urls")));
        JsonObject c = new JsonObject();
        c.addProperty("_kind", "sentence");
        c.addProperty("_id", str(e, "uuid"));
        c.addProperty("_uid", r.me);
        c.addProperty("content", str(e, "content"));
        r.st.contributions.add(c);
    }

    static boolean hasTag(JsonObject s, String tag) {
        if (!s.has("_tags")) return false;
        for (JsonElement t : s.getAsJsonArray("_tags")) if (t.getAsString().equals(tag)) return true;
        return false;
    }

    static List<JsonObject> allPictures(Store st, String group) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement g : st.seed.getAsJsonArray("tool_groups"))
            if (group == null || group.equals(str(g.getAsJsonObject(), "id")))
                for (JsonElement p : g.getAsJsonObject().getAsJsonArray("pictures")) {
                    JsonObject o = p.getAsJsonObject().deepCopy();
                    o.add("raw", o.get("url"));
                    l.add(o);
                }
        return l;
    }

    static JsonObject widgetSentence(Store st, JsonObject s) {
        JsonObject o = new JsonObject();
        o.add("content", s.get("content"));
        JsonObject a = st.get("author", str(s, "_author")), ref = st.get("reference", str(s, "_reference"));
        o.addProperty("source", a != null ? str(a, "name") : ref != null ? "《" + str(ref, "name") + "》" : "");
        o.addProperty("prefix", "——");
        o.addProperty("scheme_url", scheme("sentence", str(s, "uuid")));
        o.addProperty("i_s_e", false);
        return o;
    }

    /** Find cards for one day (yyyy-MM-dd), made from that day's items; days more than two weeks back are empty. */
    static JsonArray find(Req r) {
        JsonArray out = new JsonArray();
        LocalDate day;
        try { day = LocalDate.parse(r.s("date", "")); } catch (RuntimeException e) { throw bad("日期格式应为 yyyy-MM-dd"); }
        int off = (int) ChronoUnit.DAYS.between(day, LocalDate.now());
        if (off < 0 || off >= 14) return out;
        long date = day.atTime(8, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        Store st = r.st;
        for (String kind : List.of("sentence", "poem", "post", "buzzword", "subject")) {
            JsonObject e = st.daily(kind, off), m = new JsonObject(), f = new JsonObject();
            String id = Store.id(kind, e);
            switch (kind) {
                case "sentence":
                    m.add("content", e.get("content"));
                    JsonObject a = st.get("author", str(e, "_author")), ref = st.get("reference", str(e, "_reference"));
                    if (a != null) m.add("author", a.get("name"));
                    if (ref != null) { m.add("reference", ref.get("name")); m.add("reference_cover_url", ref.get("cover_url")); }
                    if (e.has("pictures") && e.getAsJsonArray("pictures").size() > 0)
                        m.add("cover_url", e.getAsJsonArray("pictures").get(0).getAsJsonObject().get("url"));
                    break;
                case "poem":
                    m.add("title", e.get("title"));
                    m.add("summary", e.get("highlight"));
                    m.addProperty("author", str(e, "dynasty") + "·" + str(e, "author_s"));
                    break;
                case "buzzword":
                    m.add("title", e.get("title"));
                    m.add("sub_title", e.get("subtitle"));
                    m.add("pinyin", e.get("pinyin"));
                    m.add("summary", e.get("summary"));
                    break;
                default:
                    m.add("title", e.get("title"));
                    m.add("summary", e.get("summary"));
                    m.add("cover_url", e.get("cover_url"));
                    m.add("author", e.get("author"));
                    if (kind.equals("subject")) {
                        JsonObject v = st.view("subject", e, r.me);
                        m.add("attendees_count", v.get("attendees_count"));
                        m.add("attended_users", v.get("attenders"));
                        m.addProperty("is_sponsored", bool(e, "is_sponsored"));
                    }
            }
            m.addProperty("is_blur", false);
            f.addProperty("id", off * 10L + out.size() + 1);
            f.addProperty("date", date);
            f.addProperty("cardable_type", kind);
            f.addProperty("template_id", 1);
            f.addProperty("scheme_url", "judou://detail?type=" + kind + "&id=" + id);
            f.addProperty("more_scheme_url", "judou://" + (kind.equals("sentence") ? "sentences" : kind + "s") + "/list");
            f.add("metadata", m);
            out.add(f);
        }
        return out;
    }

    // ---- comments, likes, follows, collections, statuses, diaries, users, "mine", notifications

    static List<JsonObject> favourites(Store st, String me, String kind) {
        List<JsonObject> l = new ArrayList<>();
        for (String f : st.favs) {
            String[] p = f.split("\\|");
            if (p[0].equals(me) && p[1].equals(kind) && st.get(kind, p[2]) != null && visible(st.get(kind, p[2]), me)) l.add(st.get(kind, p[2]));
        }
        return Store.newestFirst(l);
    }

    static List<JsonObject> collectionItems(Req r, JsonObject c) {
        if (!visible(c, r.me)) throw forbidden();
        String kind = str(c, "category");
        List<JsonObject> l = new ArrayList<>();
        for (String id : r.st.entries.get(Store.id("collection", c))) {
            JsonObject e = r.st.get(kind, id);
            if (e != null && visible(e, r.me)) l.add(e);
        }
        return Store.newestFirst(l);
    }

    static JsonObject collectResult(Req r, JsonObject c, String id, String category) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", c != null);
        if (c != null) o.add("collection", r.st.view("collection", c, r.me));
        o.addProperty("is_collected", r.st.collected(r.me, category, id));
        return o;
    }

    static JsonObject notification(Store st, JsonObject n, String me) {
        JsonObject o = Store.publicCopy(n);
        String sender = str(n, "_sender");
        if (sender != null) {
            o.add("sender", st.user(sender, me));
            o.getAsJsonObject("notifiable").add("user", st.user(sender, me));
        }
        o.addProperty("is_read", !st.unread(n, me));
        return o;
    }

    static JsonObject activityView(Store st, JsonObject a, String me) {
        String kind = str(a, "_kind");
        JsonObject target = st.get(kind, str(a, "_id"));
        if (target == null || !visible(target, me)) return null;
        JsonObject o = Store.publicCopy(a);
        o.add("actor", st.user(str(a, "_actor"), me));
        o.add(kind, st.view(kind, target, me));
        o.addProperty("is_ad", false);
        return o;
    }

    private static void social(StubServer s) {
        s.route("GET", "v2/comments", r -> {
            Store st = r.st;
            if ("comment".equals(r.s("type"))) {
                String thread = r.s("thread_id");
                if (thread == null || thread.isEmpty()) thread = str(st.find("comment", r.s("id")), "thread_id");
                String t = thread;
                return page(r, "comment", st.where("comment", c -> t.equals(str(c, "thread_id"))));
            }
            List<JsonObject> l = st.commentsOn(r.s("type", ""), r.s("id", ""));
            l.removeIf(c -> c.has("_reply_to"));
            return page(r, "comment", sorted(l, r.s("sort"), st, "comment"));
        });
        s.route("POST", "v2/comments", r -> {
            Store st = r.st;
            JsonObject c = newItem(r, "comment");
            String type = r.req("type"), id = r.req("id"), cid = str(c, "id");
            c.addProperty("content", r.req("content"));
            String notifyTo;
            if (type.equals("comment")) {
                JsonObject parent = st.find("comment", id);
                c.add("_type", parent.get("_type"));
                c.add("_target", parent.get("_target"));
                c.addProperty("_reply_to", id);
                c.add("thread_id", parent.get("thread_id"));
                notifyTo = str(parent, "_uid");
            } else {
                if (!Store.COMMENTABLE.contains(type)) throw bad("不支持评论该类型");
                JsonObject target = st.find(type, id);
                if (!visible(target, r.me)) throw new ApiError(404, 40400, "内容不存在或已删除");
                c.addProperty("_type", type);
                c.addProperty("_target", id);
                c.addProperty("thread_id", cid);
                notifyTo = str(target, "_uid");
                JsonObject today = st.daily("sentence", 0);
                if (type.equals("sentence") && today != null && id.equals(str(today, "uuid"))) task(st, r.me, 3);
            }
            st.put("comment", c);
            st.notify(notifyTo, "comment", r.me, "评论了你", str(c, "content"), scheme("comment", cid), str(c, "thread_id"));
            return st.view("comment", c, r.me);
        });
        s.route("DELETE", "v2/comments/{}", r -> {
            JsonObject c = owned(r, "comment", r.arg(0));
            r.st.db.get("comment").remove(r.arg(0));
            if (!c.has("_reply_to")) r.st.db.get("comment").values().removeIf(x -> r.arg(0).equals(str(x, "thread_id")));
            return msg("已删除");
        });

        s.route("POST", "v2/favourites", r -> {
            Store st = r.st;
            String type = r.req("type"), id = r.req("id"), key = r.need() + "|" + type + "|" + id;
            if (!Store.FAVOURABLE.contains(type)) throw bad("不支持的类型");
            JsonObject e = st.find(type, id);
            if (!st.favs.remove(key)) {
                st.favs.add(key);
                st.notify(str(e, "_uid"), "favourite", r.me, "赞了你", Store.text(e).trim(), scheme(type, id), null);
                if (Set.of("sentence", "poem", "status", "buzzword", "post").contains(type)) st.activity(r.me, "like_" + type, type, id, null);
            }
            return new JsonObject();
        });
        s.route("GET", "v2/favourites/search", r -> {
            String q = r.s("q", "").toLowerCase();
            return page(r, r.s("type", "sentence"), favourites(r.st, r.need(), r.s("type", "sentence")).stream()
                    .filter(x -> Store.text(x).toLowerCase().contains(q)).collect(Collectors.toList()));
        });

        s.route("POST", "v2/follows", r -> {
            String type = r.req("followable_type"), id = r.req("followable_id"), key = r.need() + "|" + type + "|" + id;
            if (!Set.of("user", "author", "reference").contains(type)) throw bad("不支持的类型");
            r.st.find(type, id);
            if (type.equals("user") && id.equals(r.me)) throw bad("不能关注自己");
            if ("unfollow".equals(r.s("event"))) r.st.follows.remove(key);
            else if (r.st.follows.add(key)) {
                r.st.activity(r.me, "follow_" + type, type, id, null);
                if (type.equals("user")) r.st.notify(id, "follow", r.me, "关注了你", "", scheme("user", r.me), null);
            }
            return msg("");
        });
        s.route("GET", "v2/activities", r -> {
            Store st = r.st;
            List<JsonObject> l = r.me == null ? List.of() : Store.newestFirst(st.activities.stream().filter(a -> {
                if (st.follows.contains(r.me + "|user|" + str(a, "_actor"))) return true;
                JsonObject x = "sentence".equals(str(a, "_kind")) && str(a, "action").startsWith("create") ? st.get("sentence", str(a, "_id")) : null;
                return x != null && (st.follows.contains(r.me + "|author|" + str(x, "_author")) || st.follows.contains(r.me + "|reference|" + str(x, "_reference")));
            }).collect(Collectors.toList()));
            return page(r, l, a -> activityView(st, a, r.me));
        });

        // collections (收藏夹)
        s.route("GET", "v2/collections/status", r -> {
            String cat = r.s("category", "sentence");
            return collectResult(r, r.me == null ? null : r.st.defaultCollection(r.me, cat), r.s("id", ""), cat);
        });
        s.route("POST", "v2/collections/collect", r -> {
            Store st = r.st;
            String id = r.req("id"), cat = r.req("category"), me = r.need(), add = r.s("add_collections"), remove = r.s("remove_collections");
            if (!Store.COLLECTABLE.contains(cat)) throw bad("不支持的类型");
            JsonObject item = st.find(cat, id), first = null;
            List<JsonObject> targets = new ArrayList<>();
            if (add == null && remove == null || "".equals(add)) {
                JsonObject d = st.defaultCollection(me, cat);
                if (d == null) return collectResult(r, null, id, cat);
                targets.add(d);
            } else if (add != null) for (String c : add.split(",")) if (!c.isBlank()) targets.add(st.find("collection", c.trim()));
            for (JsonObject c : targets) {
                if (!me.equals(str(c, "_uid")) || !cat.equals(str(c, "category"))) throw forbidden();
                if (st.entries.get(Store.id("collection", c)).add(id))
                    st.notify(str(item, "_uid"), "collection", me, "收藏了你的内容", Store.text(item).trim(), scheme(cat, id), null);
                if (first == null) first = c;
            }
            if (remove != null) for (String c : remove.split(",")) if (!c.isBlank()) {
                JsonObject col = st.find("collection", c.trim());
                if (!me.equals(str(col, "_uid"))) throw forbidden();
                st.entries.get(Store.id("collection", col)).remove(id);
            }
            return collectResult(r, first != null ? first : st.defaultCollection(me, cat), id, cat);
        });
        s.route("DELETE", "v2/collections/uncollect", r -> {
            String id = r.req("id"), cat = r.req("category"), me = r.need();
            for (JsonObject c : r.st.where("collection", c -> me.equals(str(c, "_uid")) && cat.equals(str(c, "category"))))
                r.st.entries.get(Store.id("collection", c)).remove(id);
            return collectResult(r, r.st.defaultCollection(me, cat), id, cat);
        });
        s.route("GET", "v2/collections/{}/entries", r -> {
            JsonObject c = r.st.find("collection", r.arg(0));
            return page(r, str(c, "category"), collectionItems(r, c));
        });
        s.route("GET", "v2/collections", r -> {
            String who = r.s("uid", "");
            JsonObject u = r.st.all("user").stream().filter(x -> who.equals(str(x, "uid")) || who.equals(str(x, "uuid"))).findFirst()
                    .orElseThrow(() -> new ApiError(404, 40400, "用户不存在"));
            String uid = str(u, "uid"), cat = r.s("category");
            return page(r, "collection", r.st.where("collection", c -> uid.equals(str(c, "_uid")) && visible(c, r.me)
                    && (cat == null || cat.isEmpty() || cat.equals(str(c, "category")))));
        });
        s.route("POST", "v2/collections", r -> {
            JsonObject c = newItem(r, "collection");
            String cat = r.req("category");
            if (!Store.COLLECTABLE.contains(cat)) throw bad("不支持的类型");
            c.addProperty("category", cat);
            r.st.entries.put(str(c, "id"), new LinkedHashSet<>());
            boolean first = r.st.defaultCollection(r.me, cat) == null;
            editCollection(r, c);
            if (first) c.addProperty("is_default", true);
            r.st.put("collection", c);
            return r.st.view("collection", c, r.me);
        });
        s.route("PUT", "v2/collections/{}", r -> {
            JsonObject c = owned(r, "collection", r.arg(0));
            editCollection(r, c);
            return r.st.view("collection", c, r.me);
        });
        s.route("DELETE", "v2/collections/{}", r -> {
            owned(r, "collection", r.arg(0));
            r.st.db.get("collection").remove(r.arg(0));
            r.st.entries.remove(r.arg(0));
            return msg("已删除");
        });

        // diaries and statuses (诗日记 / 动态)
        for (String kind : List.of("diary", "status")) {
            String p = kind.equals("diary") ? "v2/diaries" : "v2/statuses";
            s.route("POST", p, r -> {
                JsonObject e = newItem(r, kind);
                e.addProperty("content", r.req("content"));
                e.addProperty("is_private", r.b("is_private"));
                e.add("pictures", pictures(r, r.s("picture_urls")));
                r.st.put(kind, e);
                if (!r.b("is_private")) r.st.activity(r.me, "create_" + kind, kind, str(e, "id"), null);
                task(r.st, r.me, 2);
                return r.st.view(kind, e, r.me);
            });
            s.route("GET", p + "/{}/privacy", r -> {
                JsonObject e = owned(r, kind, r.arg(0));
                e.addProperty("is_private", r.b("is_private"));
                return r.st.view(kind, e, r.me);
            });
            s.route("GET", p + "/{}", r -> detail(r, kind, r.arg(0)));
            s.route("PUT", p + "/{}", r -> {
                JsonObject e = owned(r, kind, r.arg(0));
                e.addProperty("content", r.req("content"));
                if (r.s("is_private") != null) e.addProperty("is_private", r.b("is_private"));
                if (r.s("picture_urls") != null) e.add("pictures", pictures(r, r.s("picture_urls")));
                return r.st.view(kind, e, r.me);
            });
            s.route("DELETE", p + "/{}", r -> {
                owned(r, kind, r.arg(0));
                r.st.db.get(kind).remove(r.arg(0));
                return msg("已删除");
            });
        }
        s.route("GET", "v2/diaries", r -> page(r, "diary", Store.newestFirst(r.st.where("diary", d -> !bool(d, "is_private")))));
        s.route("GET", "v2/statuses", r -> statuses(r));

        // users
        s.route("GET", "v2/users/{}/sentences", r -> page(r, "sentence", byOwner(r.st, "sentence", r.st.find("user", r.arg(0)).get("uid").getAsString(), r.me)));
        s.route("GET", "v2/users/{}/statuses", r -> page(r, "status", byOwner(r.st, "status", r.st.find("user", r.arg(0)).get("uid").getAsString(), r.me)));
        s.route("GET", "v2/users/{}/followers", r -> {
            r.st.find("user", r.arg(0));
            List<JsonObject> l = new ArrayList<>();
            for (String f : r.st.follows) if (f.endsWith("|user|" + r.arg(0))) l.add(r.st.get("user", f.split("\\|")[0]));
            return page(r, "user", Store.newestFirst(l));
        });
        s.route("GET", "v2/users/{}/followings", r -> page(r, "user", following(r.st, r.st.find("user", r.arg(0)).get("uid").getAsString(), "user")));
        s.route("GET", "v2/users/{}", r -> r.st.user(r.st.find("user", r.arg(0)).get("uid").getAsString(), r.me));

        // mine
        s.route("GET", "v2/mine/following", r -> { String t = r.s("type", "user"); return page(r, t, following(r.st, r.need(), t)); });
        s.route("GET", "v2/mine/favourites", r -> { String t = r.s("type", "sentence"); return page(r, t, favourites(r.st, r.need(), t)); });
        s.route("GET", "v2/mine/collections", r -> {
            String me = r.need(), cat = r.s("category"), item = r.s("collectable_id");
            return page(r, r.st.where("collection", c -> me.equals(str(c, "_uid")) && (cat == null || cat.isEmpty() || cat.equals(str(c, "category")))), c -> {
                JsonObject v = r.st.view("collection", c, me);
                v.addProperty("is_collected", item != null && r.st.entries.get(str(c, "id")).contains(item));
                return v;
            });
        });
        s.route("GET", "v2/mine/history", r -> {
            String t = r.s("type", "sentence");
            List<JsonObject> l = new ArrayList<>();
            for (String h : r.st.history.getOrDefault(r.need(), new LinkedHashSet<>())) {
                String[] p = h.split("\\|");
                if (p[0].equals(t) && r.st.get(t, p[1]) != null) l.add(r.st.get(t, p[1]));
            }
            return page(r, t, Store.newestFirst(l));
        });
        s.route("GET", "v2/mine/notifications", r -> {
            String me = r.need(), cat = r.s("type", "inform");
            return page(r, Store.newestFirst(r.st.notifications.stream().filter(n -> cat.equals(str(n, "_cat"))
                    && ("*".equals(str(n, "_to")) || me.equals(str(n, "_to")))).collect(Collectors.toList())), n -> notification(r.st, n, me));
        });
        s.route("GET", "v2/mine/comments", r -> page(r, "comment", byOwner(r.st, "comment", r.need(), r.me)));
        s.route("GET", "v2/mine/creation", r -> { String t = r.s("type", "sentence");
            if (!Set.of("sentence", "status", "diary").contains(t)) throw bad("不支持的类型");
            return page(r, t, byOwner(r.st, t, r.need(), r.me)); });

        // notifications
        s.route("GET", "v2/notifications/unread_count", r -> r.st.unreadCounts(r.me));
        s.route("GET", "v2/notifications/read", r -> {
            String me = r.need(), cat = r.s("type"), id = r.s("notification_id");
            for (JsonObject n : r.st.notifications)
                if (r.st.unread(n, me) && (id != null ? id.equals(str(n, "id")) : cat == null || cat.equals(str(n, "_cat")))) r.st.read.add(me + "|" + str(n, "id"));
            return r.st.unreadCounts(me);
        });
        s.route("GET", "v2/notifications/clear", r -> {
            String me = r.need();
            for (JsonObject n : r.st.notifications) if (r.st.unread(n, me)) r.st.read.add(me + "|" + str(n, "id"));
            return r.st.unreadCounts(me);
        });

        // errata, reports, contributors
        s.route("GET", "v2/errata", r -> page(r, r.st.errata.stream().filter(e -> r.s("type", "").equals(str(e, "_type")) && r.s("id", "").equals(str(e, "_id")))
                .collect(Collectors.toList()), e -> { JsonObject o = Store.publicCopy(e); o.add("user", r.st.user(str(e, "_uid"), r.me)); return o; }));
        s.route("POST", "v2/errata", r -> {
            JsonObject e = new JsonObject();
            e.addProperty("_uid", r.need());
            e.addProperty("_type", r.req("type"));
            e.addProperty("_id", r.req("id"));
            r.st.find(str(e, "_type"), str(e, "_id"));
            e.addProperty("content", r.req("content"));
            e.addProperty("state", "pending");
            e.addProperty("state_desc", "待审核");
            r.st.errata.add(0, e);
            return Store.publicCopy(e);
        });
        s.route("GET", "v2/reports/types", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement t : r.st.seed.getAsJsonArray("report_types")) { JsonObject o = new JsonObject(); o.add("t", t); l.add(o); }
            return page(r, l, o -> o.get("t"));
        });
        s.route("POST", "v2/reports", r -> {
            JsonObject e = new JsonObject();
            e.addProperty("_uid", r.need());
            e.addProperty("type", r.req("type"));
            e.addProperty("id", r.req("id"));
            e.addProperty("issue_type", r.s("issue_type", ""));
            r.st.reports.add(e);
            return msg("举报已提交，我们会尽快处理");
        });
        s.route("GET", "v2/contributors", r -> {
            String type = r.s("type", "sentence"), id = r.s("id", "");
            List<JsonObject> l = r.st.contributions.stream().filter(c -> type.equals(str(c, "_kind")) && id.equals(str(c, "_id"))).collect(Collectors.toList());
            JsonObject orig = r.st.get(type, id);
            if (l.isEmpty() && orig != null && orig.has("_uid")) {
                JsonObject c = new JsonObject(); c.add("_uid", orig.get("_uid")); c.add("content", orig.get("content")); l.add(c);
            }
            return page(r, Store.newestFirst(l), c -> { JsonObject o = new JsonObject(); o.add("content", c.get("content")); o.add("user", r.st.user(str(c, "_uid"), r.me)); return o; });
        });
    }

    static void editCollection(Req r, JsonObject c) {
        if (r.s("name") != null) c.addProperty("name", r.req("name"));
        for (String k : List.of("description", "cover_url")) if (r.s(k) != null) c.addProperty(k, r.s(k));
        if (r.s("is_private") != null) c.addProperty("is_private", r.b("is_private"));
        if (r.s("is_default") != null && r.b("is_default")) {
            JsonObject d = r.st.defaultCollection(r.me, str(c, "category"));
            if (d != null) d.addProperty("is_default", false);
        }
        if (r.s("is_default") != null) c.addProperty("is_default", r.b("is_default"));
        if (!c.has("name")) throw bad("内容不能为空");
    }

    static List<JsonObject> following(Store st, String uid, String kind) {
        List<JsonObject> l = new ArrayList<>();
        for (String f : st.follows) {
            String[] p = f.split("\\|");
            if (p[0].equals(uid) && p[1].equals(kind) && st.get(kind, p[2]) != null) l.add(st.get(kind, p[2]));
        }
        return Store.newestFirst(l);
    }

    /** Status square: a bare array; `mark` is the sort key of the first item of the previous page. */
    static JsonArray statuses(Req r) {
        String type = r.s("type", ""), key = type.equals("last_comment") ? "last_comment_id" : type.equals("nobody_cares") ? "last_active_mark" : "id";
        List<JsonObject> l = r.st.views("status", r.st.where("status", x -> !bool(x, "is_private")), r.me).stream()
                .map(JsonElement::getAsJsonObject).collect(Collectors.toList());
        if (type.equals("last_comment")) l.removeIf(x -> num(x, "last_comment_id") == 0);
        if (type.equals("nobody_cares")) l.removeIf(x -> num(x, "comment_count") > 0);
        l.sort(Comparator.comparingLong((JsonObject x) -> -num(x, key)));
        int per = r.st.seed.getAsJsonObject("config").get("global_per_page").getAsInt(), start = 0;
        if (r.s("mark") != null) {
            start = l.size();
            for (int i = 0; i < l.size(); i++) if (String.valueOf(num(l.get(i), key)).equals(r.s("mark"))) { start = i + per; break; }
        }
        return array(l.subList(Math.min(start, l.size()), Math.min(start + per, l.size())));
    }

    // ---- accounts, verification codes, profile, binding (paths of backend.md 1b)

    /** Role of each value in an auth form, told by its shape (the app's argument order and names disagree). */
    static String pick(Req r, Pattern shape, String... names) {
        for (String n : names) if (r.s(n) != null && shape.matcher(r.s(n)).matches()) return r.s(n);
        for (String v : r.values()) if (shape.matcher(v).matches()) return v;
        return null;
    }

    static final Pattern PHONE = Pattern.compile("\\+?\\d{5,15}"), CODE = Pattern.compile("\\d{4}"),
            PASSWORD = Pattern.compile("(?=.*[A-Za-z])(?=.*\\d)[^@\\s]{6,32}"), EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+");

    static String phone(Req r) { return pick(r, PHONE, "phone", "mobile", "account", "area_code"); }

    static String password(Req r) { return pick(r, PASSWORD, "password", "new_password"); }

    static void checkCode(Req r, String who) {
        String code = pick(r, CODE, "verified_code", "code", "sms_code");
        if (who == null) throw bad("请输入正确的手机号");
        if (code == null || !code.equals(r.st.codes.get(who))) throw new ApiError(400, 40011, "验证码错误");
        r.st.codes.remove(who);
    }

    static JsonObject login(Req r, JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        r.st.tokens.put(token, str(u, "uid"));
        JsonObject v = r.st.user(str(u, "uid"), str(u, "uid"));
        v.addProperty("token", token);
        return v;
    }

    static JsonObject newUser(Req r, String phone, String password) {
        JsonObject u = new JsonObject();
        long uid = r.st.newId();
        u.addProperty("uid", uid);
        u.addProperty("uuid", "u-" + uid);
        u.addProperty("nickname", "读者" + phone.substring(phone.length() - 4));
        u.addProperty("avatar", "~base~/files/img/cccccc.png");
        u.addProperty("gender", "unknown");
        u.addProperty("description", "");
        u.addProperty("created_at", now());
        u.addProperty("_phone", phone);
        if (password != null) u.addProperty("_password", StubServer.sha256(password));
        r.st.put("user", u);
        return u;
    }

    static JsonObject bindInfo(Store st, JsonObject u) {
        JsonObject o = new JsonObject();
        String area = str(u, "_area") == null ? "CHN" : str(u, "_area");
        o.addProperty("country_code", area);
        for (JsonElement g : st.seed.getAsJsonArray("regions")) if (area.equals(str(g.getAsJsonObject(), "code"))) o.add("country_number", g.getAsJsonObject().get("number"));
        o.addProperty("phone", str(u, "_phone"));
        for (String k : List.of("qq", "wb", "wx")) o.addProperty(k, str(u, "_" + k));
        return o;
    }

    /** Binding a phone needs the code sent to it; third-party bindings need the provider, which is not reachable here. */
    static JsonObject bind(Req r) {
        JsonObject u = r.st.find("user", r.need());
        String phone = phone(r), email = pick(r, EMAIL, "email");
        if (phone != null) {
            checkCode(r, phone);
            JsonObject other = r.st.userByPhone(phone);
            if (other != null && other != u) throw bad("该手机号已绑定其他账号");
            u.addProperty("_phone", phone);
            if (password(r) != null) u.addProperty("_password", StubServer.sha256(password(r)));
        } else if (email != null) {
            checkCode(r, email);
            u.addProperty("_email", email);
        } else throw new ApiError(400, 40012, "无法连接第三方平台，请稍后再试");
        return bindInfo(r.st, u);
    }

    private static void account(StubServer s) {
        StubServer.Handler sendCode = r -> {
            String who = phone(r);
            if (who == null) who = pick(r, EMAIL, "email");
            if (who == null) throw bad("请输入正确的手机号");
            String code = String.format("%04d", r.st.random.nextInt(10000));
            r.st.codes.put(who, code);
            // The four-digit code is only printed to this server's standard output and kept in
            // codes, unlike a real verification service, which sends it to the phone or mailbox; a
            // tester reads it from the console.
            System.out.println("[stand-in backend] verification code for " + who + ": " + code);
            return msg("验证码已发送");
        };
        s.route("POST", "v2/auth/sms_code", sendCode);
        s.route("POST", "v2/auth/verify_code", r -> {
            String code = pick(r, CODE, "verified_code", "code");
            if (code == null) return sendCode.handle(r);
            String who = phone(r);
            if (who == null || !code.equals(r.st.codes.get(who))) throw new ApiError(400, 40011, "验证码错误");
            return msg("验证通过");
        });
        s.route("POST", "v2/auth/login", r -> {
            for (String account : r.values())
                for (JsonObject u : r.st.all("user"))
                    if (account.equals(str(u, "_phone")) || account.equals(str(u, "_email")) || account.equals(str(u, "nickname")))
                        for (String pw : r.values()) if (StubServer.sha256(pw).equals(str(u, "_password"))) return login(r, u);
            throw new ApiError(400, 40013, "账号或密码错误");
        });
        StubServer.Handler codeLogin = r -> {
            String phone = phone(r);
            checkCode(r, phone);
            JsonObject u = r.st.userByPhone(phone);
            return login(r, u != null ? u : newUser(r, phone, password(r)));
        };
        s.route("POST", "v2/auth/login_code", codeLogin);
        s.route("POST", "v2/auth/login_sms", codeLogin);
        s.route("POST", "v2/auth/register", r -> {
            String phone = phone(r);
            checkCode(r, phone);
            if (r.st.userByPhone(phone) != null) throw bad("该手机号已注册，请直接登录");
            JsonObject u = newUser(r, phone, password(r));
            for (String k : List.of("nickname", "gender", "birthday")) if (r.s(k) != null && !r.s(k).isBlank()) u.addProperty(k, r.s(k));
            return login(r, u);
        });
        s.route("POST", "v2/auth/oauth", r -> { throw new ApiError(400, 40012, "无法连接第三方平台，请使用手机号登录"); });
        s.route("POST", "v2/auth/reset_password", r -> {
            String phone = phone(r), pw = password(r);
            if (pw == null) throw bad("密码需包含字母和数字");
            checkCode(r, phone);
            JsonObject u = r.st.userByPhone(phone);
            if (u == null) throw bad("该手机号未注册");
            u.addProperty("_password", StubServer.sha256(pw));
            return msg("密码已重置");
        });
        s.route("POST", "v2/auth/logout", r -> {
            r.st.tokens.remove(r.s("token"));
            return msg("已退出登录");
        });

        s.route("GET", "v2/mine/profile", r -> r.st.user(r.need(), r.me));
        s.route("PUT", "v2/mine/profile", r -> {
            JsonObject u = r.st.find("user", r.need());
            for (String k : List.of("avatar", "profile_banner", "nickname", "description", "gender", "birthday"))
                if (r.s(k) != null && (!r.s(k).isEmpty() || k.equals("description"))) u.addProperty(k, r.s(k));
            return r.st.user(r.me, r.me);
        });
        s.route("GET", "v2/mine/bind_info", r -> bindInfo(r.st, r.st.find("user", r.need())));
        for (String p : List.of("bind", "bind_third_party", "bind_phone", "bind_oauth", "bind_wechat", "bind_email"))
            s.route("POST", "v2/mine/" + p, Routes::bind);
        s.route("POST", "v2/mine/unbind", r -> {
            JsonObject u = r.st.find("user", r.need());
            for (String v : r.values()) {
                String k = v.equals("phone") ? "_phone" : v.equals("email") ? "_email" : "_" + v;
                if (Set.of("_phone", "_email", "_qq", "_wb", "_wx").contains(k)) u.remove(k);
            }
            return msg("已解绑");
        });
        s.route("POST", "v2/mine/verify_password", r -> {
            JsonObject u = r.st.find("user", r.need());
            for (String v : r.values()) if (StubServer.sha256(v).equals(str(u, "_password"))) return msg("");
            throw new ApiError(400, 40013, "密码错误");
        });
        s.route("PUT", "v2/mine/password", r -> {
            String phone = phone(r);
            JsonObject u = r.me != null ? r.st.find("user", r.me) : r.st.userByPhone(phone);
            if (u == null) throw bad("该手机号未注册");
            if (phone != null && !phone.equals(str(u, "_phone"))) throw bad("手机号与账号不一致");
            String newPw = null;
            if (pick(r, CODE, "verified_code") != null) { checkCode(r, phone != null ? phone : str(u, "_phone")); newPw = password(r); }
            else for (String v : r.values()) if (StubServer.sha256(v).equals(str(u, "_password")))
                for (String w : r.values()) if (!w.equals(v) && PASSWORD.matcher(w).matches()) newPw = w;
            if (newPw == null) throw bad("验证码或原密码错误");
            u.addProperty("_password", StubServer.sha256(newPw));
            return msg("密码已修改");
        });
        s.route("GET", "v2/mine/push_config", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("device_alias", "u" + r.need());
            JsonArray tags = new JsonArray();
            tags.add(r.st.isMember(r.me) ? "member" : "normal");
            o.add("tags", tags);
            return o;
        });
        s.route("GET", "v2/common/regions", r -> r.st.seed.get("regions"));
        s.route("GET", "v2/common/global_config", r -> r.st.seed.get("config"));
        s.route("GET", "v2/common/correct_counter", r -> { r.need(); return msg("计数已校正"); });
        s.route("POST", "v2/common/verify_invite_code", r -> {
            JsonObject u = r.st.find("user", r.need());
            if (!r.st.invites.remove(r.req("code"))) throw new ApiError(400, 40021, "邀请码无效");
            u.addProperty("_invited", true);
            return r.st.user(r.me, r.me);
        });
        s.route("GET", "v2/ads", r -> {
            List<String> codes = List.of(r.s("position_codes", "").split(","));
            JsonArray a = new JsonArray();
            for (JsonElement e : r.st.ads) {
                JsonObject ad = e.getAsJsonObject();
                if (codes.contains(str(ad, "position_code")) && num(ad, "start_time") <= now() && now() < num(ad, "end_time")) a.add(ad);
            }
            return a;
        });

        // upload policy: the file is then posted to `host` (this server's root), see StubServer.upload
        s.route("GET", "v2/pictures/oss_policy", r -> {
            r.need();
            String suffix = r.s("suffix", "jpg").toLowerCase().replaceAll("[^a-z0-9]", "");
            String purpose = r.s("type", "").replaceAll("[^a-z_]", "");
            String key = "uploads/" + (purpose.isEmpty() ? "misc" : purpose) + "/" + UUID.randomUUID() + "." + (suffix.isEmpty() ? "jpg" : suffix);
            JsonObject pol = new JsonObject();
            pol.addProperty("key", key);
            pol.addProperty("expiration", now() + 3600);
            String policy = Base64.getEncoder().encodeToString(pol.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject o = new JsonObject();
            o.addProperty("host", r.base);
            o.addProperty("key", key);
            o.addProperty("accessid", "stand-in");
            o.addProperty("policy", policy);
            o.addProperty("signature", StubServer.hmac(policy));
            return o;
        });
    }

    // ---- tasks, credits, redeem codes, fonts, products, orders and payments

    static boolean ownsFont(Store st, String uid, String font) {
        return uid != null && st.orders.values().stream().anyMatch(o -> uid.equals(str(o, "_uid")) && "font".equals(str(o, "type"))
                && font.equals(str(o, "id")) && bool(o, "_applied"));
    }

    /** Whether a user may download a font: free ones anyone, else bought, member fonts for members, unlock ones with a phone. */
    static boolean canDownload(Store st, String uid, JsonObject f) {
        String id = str(f, "id"), cat = str(f, "category");
        JsonObject u = st.get("user", uid);
        return cat.equals("free") || ownsFont(st, uid, id) || cat.equals("member") && st.isMember(uid)
                || cat.equals("unlock") && u != null && u.has("_phone");
    }

    /** The download URL carries the caller's ticket; the file route checks what the user may download when it is fetched. */
    static JsonObject font(Req r, JsonObject f) {
        JsonObject o = Store.publicCopy(f);
        String id = str(f, "id");
        o.addProperty("is_downloadable", canDownload(r.st, r.me, f));
        o.addProperty("url", "~base~/files/fonts/" + id + ".zip" + (r.me != null ? "?u=" + r.me + "&t=" + StubServer.fontTicket(id, r.me) : ""));
        return o;
    }

    private static void shop(StubServer s) {
        s.route("GET", "v2/tasks", r -> {
            JsonObject o = new JsonObject();
            for (String g : List.of("daily", "newbie")) {
                JsonArray a = new JsonArray();
                for (JsonElement t : r.st.seed.getAsJsonObject("tasks").getAsJsonArray(g)) {
                    JsonObject v = t.getAsJsonObject().deepCopy();
                    v.addProperty("is_done", r.me != null && r.st.tasksDone.contains(r.me + "|" + str(v, "id") + (g.equals("daily") ? "|" + LocalDate.now() : "")));
                    a.add(v);
                }
                o.add(g, a);
            }
            return o;
        });
        s.route("POST", "v2/tasks/{}/complete", r -> {
            String me = r.need();
            int id = Integer.parseInt(r.arg(0));
            if (id == 10 && !r.st.find("user", me).has("_phone")) throw bad("请先绑定手机号");
            int before = r.st.points(me);
            task(r.st, me, id);
            int got = r.st.points(me) - before;
            return msg(got > 0 ? "任务完成，获得 " + got + " 积分" : "");
        });
        s.route("GET", "v2/credits", r -> { JsonObject o = new JsonObject(); o.addProperty("points", r.st.points(r.need())); return o; });
        s.route("GET", "v2/credits/details", r -> {
            String me = r.need();
            return page(r, Store.newestFirst(r.st.ledger.stream().filter(l -> me.equals(str(l, "_uid"))).collect(Collectors.toList())), Store::publicCopy);
        });
        s.route("GET", "v2/exchanges", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement e : r.st.seed.getAsJsonArray("exchanges")) l.add(e.getAsJsonObject());
            return page(r, l, Store::publicCopy);
        });
        s.route("POST", "v2/exchanges/{}/exchange", r -> {
            String me = r.need();
            JsonObject item = null;
            for (JsonElement e : r.st.seed.getAsJsonArray("exchanges")) if (str(e.getAsJsonObject(), "id").equals(r.arg(0))) item = e.getAsJsonObject();
            if (item == null) throw new ApiError(404, 40400, "兑换项不存在");
            int cost = item.get("amount").getAsInt();
            if (r.st.points(me) < cost) throw bad("积分不足");
            r.st.addPoints(me, -cost, str(item, "name"));
            if (item.has("_days")) {
                JsonObject u = r.st.find("user", me);
                u.addProperty("_member_until", Math.max(now(), num(u, "_member_until")) + num(item, "_days") * 86400);
            }
            return msg("兑换成功");
        });
        s.route("POST", "v2/redeem_codes/redeem", r -> {
            String me = r.need();
            Integer pts = r.st.redeemCodes.remove(r.req("code").trim());
            if (pts == null) throw new ApiError(400, 40020, "兑换码无效或已被使用");
            r.st.addPoints(me, pts, "兑换码");
            return msg("兑换成功，获得 " + pts + " 积分");
        });

        s.route("GET", "v2/fonts/ordered", r -> page(r, r.st.where("font", f -> ownsFont(r.st, r.me, str(f, "id"))), f -> font(r, f)));
        s.route("GET", "v2/fonts", r -> {
            String type = r.s("type", "");
            return page(r, r.st.where("font", f -> type.isEmpty() || (type.equals("featured") ? bool(f, "_featured") : type.equals(str(f, "category")))),
                    f -> font(r, f));
        });
        s.route("GET", "v2/products/comments", r -> r.st.seed.get("member_comments"));
        s.route("GET", "v2/products", r -> page(r, "product", r.st.all("product")));

        s.route("POST", "v2/orders", r -> {
            String me = r.need(), type = r.req("type"), id = r.req("id");
            if (!type.equals("font") && !type.equals("member_product")) throw bad("不支持的订单类型");
            JsonObject item = r.st.find(type.equals("font") ? "font" : "product", id);
            JsonObject o = new JsonObject();
            String no = "SO" + now() + r.st.newId();
            o.addProperty("order_no", no);
            o.addProperty("_uid", me);
            o.addProperty("type", type);
            o.addProperty("id", id);
            o.addProperty("amount", str(item, type.equals("font") ? "price" : "discount_price"));
            o.addProperty("utm_medium", r.s("utm_medium", ""));
            o.addProperty("status", "unpaid");
            r.st.orders.put(no, o);
            JsonObject out = new JsonObject();
            out.addProperty("order_no", no);
            return out;
        });
        s.route("POST", "v2/payments", r -> {
            JsonObject o = myOrder(r);
            String channel = r.req("pay_channel");
            o.addProperty("pay_channel", channel);
            JsonObject out = new JsonObject();
            // The Alipay string carries only the order number, amount and type as a plain query
            // string, with no app id and no signature, unlike the signed order string the Alipay
            // SDK expects from a real backend.
            if (channel.equals("alipay")) out.addProperty("alipay", "out_trade_no=" + str(o, "order_no") + "&total_amount=" + str(o, "amount") + "&subject=" + str(o, "type"));
            else if (channel.equals("wxpay")) {
                JsonObject w = new JsonObject();
                String nonce = UUID.randomUUID().toString().replace("-", ""), ts = String.valueOf(now());
                w.addProperty("appid", "");
                w.addProperty("partnerid", "");
                w.addProperty("prepayid", "prepay_" + str(o, "order_no"));
                w.addProperty("package", "Sign=WXPay");
                w.addProperty("noncestr", nonce);
                w.addProperty("timestamp", ts);
                w.addProperty("sign", StubServer.md5(str(o, "order_no") + nonce + ts + StubServer.SIGN_KEY));
                out.add("wxpay", w);
            } else throw bad("不支持的支付方式");
            return out;
        });
        s.route("GET", "v2/payments/check", r -> {
            JsonObject o = myOrder(r);
            if (!"paid".equals(str(o, "status"))) throw new ApiError(400, 50010, "订单尚未支付");
            if (!bool(o, "_applied")) {
                o.addProperty("_applied", true);
                if (str(o, "type").equals("member_product")) {
                    JsonObject u = r.st.find("user", r.me), p = r.st.find("product", str(o, "id"));
                    long from = Math.max(now(), num(u, "_member_until"));
                    u.addProperty("_member_until", from + num(p, "_days") * 86400);
                    if (num(p, "_days") >= 365) u.addProperty("_year", true);
                }
            }
            return r.st.user(r.me, r.me);
        });
    }

    static JsonObject myOrder(Req r) {
        JsonObject o = r.st.orders.get(r.req("order_no"));
        if (o == null) throw new ApiError(404, 40400, "订单不存在");
        if (!r.need().equals(str(o, "_uid"))) throw forbidden();
        return o;
    }
}

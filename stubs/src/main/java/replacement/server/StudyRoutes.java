/*
 * Stands in for: the study endpoints (/v1/study/...) of the app's backend: sign-in through a
 * platform account, daily aggregation, audios, config, explore list, home recommends, app lists,
 * user recommends, rank table, study ranking, share card templates, default study whitelist,
 * materials, wallpapers, upload policy and upload target, installs of recommended apps, payments
 * (points, and charges for the Ping++ stand-in) and the Renren status stand-in.
 */
package replacement.server;

import replacement.server.ReplacementServer.Part;
import replacement.server.ReplacementServer.Raw;
import replacement.server.Store.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class StudyRoutes {

    static final int FEED_PAGE = 10;
    static final int RANKING_SIZE = 50;

    private StudyRoutes() {
    }

    static void register(ReplacementServer server) {
        final Store s = server.store;
        final byte[] uploadSecret = s.token().getBytes(StandardCharsets.US_ASCII);

        server.post("/v1/study/login_callback", r -> {
            String platform = r.need("from");
            if (!"weibo".equals(platform) && !"renren".equals(platform) && !"qq".equals(platform)) {
                throw new ApiError(ApiError.BAD_PARAM, "不支持的登录方式");
            }
            r.need("access_token");
            String platformUid = r.need("uid");
            User u = s.findByPlatform(platform, platformUid);
            if (u == null) {
                u = s.newUser(platform, platformUid);
            }
            Store.Session session = s.login(u);
            return Json.obj("user", s.userJson(u, u),
                    "oauth", Json.obj("access_token", session.accessToken,
                            "refresh_token", session.refreshToken, "expires_in", session.expires));
        });

        server.get("/v1/study/app_ids", r -> s.seed("app_ids"));

        server.get("/v1/study/daily", r -> {
            User me = r.auth();
            long lastUpdate = r.num("last_update", 0);
            long total = 0;
            int below = 0;
            for (User u : s.users.values()) {
                total += u.studyTime;
                if (u.studyTime < me.studyTime) {
                    below++;
                }
            }
            int others = s.users.size() - 1;
            Map<String, Object> data = Json.obj(
                    "global_average_time_yesterday", total / s.users.size(),
                    "time_all", me.studyTime,
                    "app_use_days", me.useDays,
                    "ranking_yesterday_str", "超过了" + (others <= 0 ? 100 : below * 100 / others) + "%的同学",
                    "study_share_url", s.base + "/share?uid=" + me.uid,
                    "exp", s.expJson(me));
            long notice = 0;
            for (Store.Message m : s.messages) {
                if (m.toUid == me.uid && m.type == 91) {
                    notice = Math.max(notice, m.addTime);
                }
            }
            long appTime = 0;
            for (Object o : Json.arr(s.seed.get("rec_apps"))) {
                appTime = Math.max(appTime, Json.num(Json.map(o).get("add_time"), 0));
            }
            data.put("reddot", Json.obj("rec_apps", Json.obj("reddot_time", appTime),
                    "notification", Json.obj("reddot_time", notice)));
            // splash, share texts and tools only when they changed after the caller's last update
            Map<String, Object> daily = Json.map(s.seed("daily"));
            if (Json.num(daily.get("update_time"), 0) * 1000 > lastUpdate) {
                long now = Store.now();
                List<Object> pics = new ArrayList<Object>();
                for (Object o : Json.arr(daily.get("splash"))) {
                    Map<String, Object> m = Json.map(o);
                    if (Json.num(m.get("end_time"), Long.MAX_VALUE) > now) {
                        pics.add(m);
                    }
                }
                data.put("splash_screen", Json.obj("pics", pics));
                data.put("copywriting", daily.get("copywriting"));
                data.put("tool", daily.get("tool"));
            }
            return data;
        });

        server.get("/v1/study/audios", r -> {
            List<Object> out = new ArrayList<Object>();
            for (Object o : Json.arr(s.seed.get("audios"))) {
                Map<String, Object> m = Json.map(o);
                String media = Json.str(m.get("media"), "");
                out.add(Json.obj("name", m.get("name"), "url", s.base + media, "md5", Media.md5(s.media(media))));
            }
            return out;
        });

        server.get("/v1/study/config", r -> Json.obj("config", s.seed("config")));

        server.get("/v1/study/explore", r -> s.seed("explore"));

        server.get("/v1/study/recommends", r -> {
            User viewer = r.user();
            int classId = (int) r.num("class_id", 0);
            long cursor = r.num("cursor", Long.MAX_VALUE);
            List<Object> items = new ArrayList<Object>();
            for (Object[] e : feed(s, classId)) {
                long id = (Long) e[0];
                if (id >= cursor || (viewer != null && viewer.blocked.contains((Long) e[3]))) {
                    continue;
                }
                if (items.size() >= FEED_PAGE) {
                    break;
                }
                int type = (Integer) e[1];
                Object entity = e[2];
                Map<String, Object> data;
                Map<String, Object> item = Json.obj("id", id, "type", type, "last", String.valueOf(id));
                if (type == 111) {
                    Store.Post p = (Store.Post) entity;
                    Store.Forum f = s.forums.get(p.forumId);
                    data = ForumRoutes.postJson(s, p, viewer);
                    item.put("title", p.title);
                    item.put("add_time", p.addTime);
                    item.put("source", Json.obj("name", f.name, "pic", f.pic));
                } else if (type == 121) {
                    Store.Question q = (Store.Question) entity;
                    data = QaRoutes.questionJson(s, q, viewer);
                    item.put("title", q.content);
                    item.put("add_time", q.addTime);
                } else {
                    Store.Photo p = (Store.Photo) entity;
                    data = PhotoRoutes.photoJson(s, p, viewer);
                    item.put("title", p.description);
                    item.put("add_time", p.addTime);
                }
                item.put("user", data.get("user"));
                item.put("data", data);
                items.add(item);
            }
            Map<String, Object> banners = Json.map(s.seed.get("home_banners"));
            return Json.obj("recommends", items, "banner", Json.copy(banners.get(String.valueOf(classId))));
        });

        server.get("/v1/study/rec_apps", r -> s.seed("rec_apps"));

        server.get("/v1/study/binding_apps", r -> s.seed("binding_apps"));

        server.get("/v1/study/user_recommends", r -> {
            User me = r.auth();
            List<User> candidates = new ArrayList<User>();
            for (User u : s.users.values()) {
                if (u.uid != me.uid && !me.following.contains(u.uid) && !me.blocked.contains(u.uid)
                        && !u.blocked.contains(me.uid)) {
                    candidates.add(u);
                }
            }
            final Map<Long, Integer> followers = new java.util.HashMap<Long, Integer>();
            for (User u : s.users.values()) {
                for (Long f : u.following) {
                    followers.merge(f, 1, Integer::sum);
                }
            }
            candidates.sort((a, b) -> {
                int c = Integer.compare(followers.getOrDefault(b.uid, 0), followers.getOrDefault(a.uid, 0));
                return c != 0 ? c : Long.compare(b.exp, a.exp);
            });
            List<Object> users = new ArrayList<Object>();
            for (User u : candidates) {
                if (users.size() < 10) {
                    users.add(s.userJson(u, me));
                }
            }
            return Json.obj("users", users);
        });

        server.get("/v1/study/rank", r -> s.seed("study_ranks"));

        // the study ranking: users with recorded study time, most first (time in seconds)
        server.get("/v1/study/ranking", r -> {
            List<User> studied = new ArrayList<User>();
            for (User u : s.users.values()) {
                if (u.studyTime > 0) {
                    studied.add(u);
                }
            }
            studied.sort((a, b) -> Long.compare(b.studyTime, a.studyTime));
            List<Object> ranking = new ArrayList<Object>();
            for (int i = 0; i < studied.size() && i < RANKING_SIZE; i++) {
                User u = studied.get(i);
                ranking.add(Json.obj("uid", String.valueOf(u.uid), "nickname", u.nickname,
                        "avatar", u.avatar, "avatar_tiny", u.avatarTiny, "order", i + 1, "time", u.studyTime));
            }
            return Json.obj("ranking", ranking);
        });

        server.get("/v1/study/share_cards", r -> s.seed("share_cards"));

        server.get("/v1/study/whitelist", r -> s.seed("default_whitelist"));

        server.get("/v1/study/material_classes", r -> materialTree(Json.arr(s.seed.get("material_classes")), 0, 1));

        server.get("/v1/study/materials", r -> {
            long classId = r.needNum("class_id");
            List<Object> out = new ArrayList<Object>();
            for (Object o : Json.arr(s.seed.get("materials"))) {
                Map<String, Object> m = Json.map(o);
                if (Json.num(m.get("class_id"), -1) == classId) {
                    String media = Json.str(m.get("media"), "");
                    out.add(Json.obj("id", m.get("id"), "order", m.get("order"), "name", m.get("name"),
                            "url", s.base + media, "ext", media.substring(media.lastIndexOf('.') + 1)));
                }
            }
            out.sort((a, b) -> Long.compare(Json.num(Json.map(a).get("order"), 0), Json.num(Json.map(b).get("order"), 0)));
            return out;
        });

        server.get("/v1/study/wallpapers", r -> {
            List<Object> groups = new ArrayList<Object>();
            for (Object o : Json.arr(s.seed.get("wallpapers"))) {
                Map<String, Object> g = Json.map(o);
                List<Object> list = new ArrayList<Object>();
                for (Object w : Json.arr(g.get("list"))) {
                    Map<String, Object> m = Json.map(w);
                    list.add(Json.obj("name", m.get("name"), "url", s.base + m.get("media"),
                            "thumb_url", s.base + m.get("media") + "!thumb"));
                }
                groups.add(Json.obj("name", g.get("name"), "list", list));
            }
            return Json.obj("wallpapers", groups);
        });

        server.get("/v1/study/upload_token", r -> {
            r.auth();
            String category = r.need("category");
            if (!"forum".equals(category) && !"photo".equals(category) && !"im".equals(category)) {
                throw new ApiError(ApiError.BAD_PARAM, "不支持的上传类型");
            }
            String policy = Base64.getEncoder().encodeToString(Json.write(Json.obj(
                    "category", category, "expiration", Store.now() + 1800, "nonce", s.token()))
                    .getBytes(StandardCharsets.UTF_8));
            return Json.obj("url", s.base + "/upload", "host", s.base, "policy", policy,
                    "signature", sign(uploadSecret, policy), "thumb_suffix", "!thumb");
        });

        // the upload target: answers {"code":200,"url":key} outside the envelope
        server.post("/upload", r -> {
            String policy = r.p("policy");
            if (policy == null || !sign(uploadSecret, policy).equals(r.p("signature"))) {
                return Raw.json(Json.obj("code", 401, "message", "signature not match"));
            }
            Map<String, Object> p = Json.map(Json.parse(new String(Base64.getDecoder().decode(policy),
                    StandardCharsets.UTF_8)));
            if (Json.num(p.get("expiration"), 0) < Store.now()) {
                return Raw.json(Json.obj("code", 401, "message", "policy expired"));
            }
            Part file = r.files.get("file");
            if (file == null || file.data.length == 0) {
                return Raw.json(Json.obj("code", 400, "message", "no file"));
            }
            String key = s.putFile(Json.str(p.get("category"), "misc"), ".jpg", file.type, file.data);
            return Raw.json(Json.obj("code", 200, "message", "ok", "url", key));
        });

        // a recommended app the user downloaded through the app is installed: its points, once
        server.post("/v1/study/app_installed", r -> {
            User me = r.auth();
            String appId = r.need("app_id");
            for (Object o : Json.arr(s.seed.get("rec_apps"))) {
                Map<String, Object> app = Json.map(o);
                if (appId.equals(Json.str(app.get("app_id"), null))) {
                    if (me.installedApps.add(appId)) {
                        me.points += Json.num(app.get("point"), 0);
                    }
                    return Json.obj("point", me.points);
                }
            }
            throw new ApiError(ApiError.NOT_FOUND, "应用不存在");
        });

        server.post("/v1/study/payment", r -> {
            User me = r.auth();
            int productType = (int) r.needNum("product_type");
            long productId = r.needNum("product_id");
            int payType = (int) r.needNum("pay_type");
            Map<String, Object> product = product(s, productType, productId);
            if (productType == 12 && me.ownedFaces.contains(productId)) {
                throw new ApiError(ApiError.BAD_PARAM, "已经拥有这组表情");
            }
            if (payType == 4) {
                long cost = Json.num(product.get("point"), 0);
                if (me.points < cost) {
                    throw new ApiError(3001, "学币不足");
                }
                me.points -= cost;
                deliver(s, me, productType, productId, product);
                return Json.obj("point", me.points);
            } else if (payType == 2) {
                String id = "ch_" + s.token().substring(0, 20);
                Map<String, Object> charge = Json.obj("id", id, "object", "charge",
                        "order_no", String.valueOf(s.nextCharge++), "amount",
                        Math.round(Json.dbl(product.get("price"), 0)), "currency", "cny",
                        "subject", product.get("name"), "paid", false, "created", Store.now(),
                        "metadata", Json.obj("uid", me.uid, "product_type", productType,
                                "product_id", productId, "extra_data", r.p("extra_data")));
                s.charges.put(id, charge);
                return Json.obj("charge", Json.write(charge));
            }
            throw new ApiError(ApiError.BAD_PARAM, "不支持的支付方式");
        });

        // stand-in for the Renren status API: judged by HTTP status only
        server.post("/v1/study/renren_status", r -> {
            User me = r.user();
            String token = r.p("access_token");
            String status = r.p("status");
            if (me == null || token == null || status == null) {
                return new Raw(400, "application/json", Json.write(Json.obj("error", "bad request"))
                        .getBytes(StandardCharsets.UTF_8), null);
            }
            me.statuses.add(Json.obj("access_token", token, "status", status, "time", Store.now()));
            return Raw.json(Json.obj("result", 1));
        });
    }

    /** Recommendable content, newest first: {id, type, entity, author uid}. */
    static List<Object[]> feed(Store s, int classId) {
        List<Object[]> all = new ArrayList<Object[]>();
        for (Store.Post p : s.posts.values()) {
            Store.Forum f = s.forums.get(p.forumId);
            if (!p.deleted && (classId == 0 || f.homeClass == classId)) {
                all.add(new Object[]{p.id, 111, p, p.uid});
            }
        }
        if (classId == 0 || classId == 1) {
            for (Store.Question q : s.questions.values()) {
                if (!q.deleted) {
                    all.add(new Object[]{q.id, 121, q, q.uid});
                }
            }
        }
        if (classId == 0 || classId == 3) {
            for (Store.Photo p : s.photos.values()) {
                if (!p.deleted) {
                    all.add(new Object[]{p.id, 131, p, p.uid});
                }
            }
        }
        all.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        return all;
    }

    private static List<Object> materialTree(List<Object> nodes, long parent, int hierarchy) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : nodes) {
            Map<String, Object> m = Json.map(o);
            long id = Json.num(m.get("class_id"), 0);
            out.add(Json.obj("name", m.get("name"), "class_id", id, "parent_class_id", parent,
                    "order", Json.num(m.get("order"), 0), "hierarchy", hierarchy,
                    "subclasses", materialTree(Json.arr(m.get("subclasses")), id, hierarchy + 1)));
        }
        return out;
    }

    /** Product types: 10 VIP (key of vip_products), 12 emoji group (id of face_groups); prices in fen. */
    private static Map<String, Object> product(Store s, int type, long id) {
        String list = type == 10 ? "vip_products" : type == 12 ? "face_groups" : null;
        String key = type == 10 ? "key" : "id";
        if (list != null) {
            for (Object o : Json.arr(s.seed.get(list))) {
                if (Json.num(Json.map(o).get(key), -1) == id) {
                    return Json.map(o);
                }
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "商品不存在");
    }

    private static void deliver(Store s, User u, int type, long id, Map<String, Object> product) {
        if (type == 10) {
            long from = Math.max(Store.now(), u.vipUntil);
            u.vipUntil = from + Json.num(product.get("days"), 30) * 86400;
            u.vipLevel = Math.max(1, u.vipLevel);
        } else {
            u.ownedFaces.add(id);
        }
    }

    static String sign(byte[] secret, String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

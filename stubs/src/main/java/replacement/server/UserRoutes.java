/*
 * Stands in for: the user endpoints (/v1/user/...) of the app's backend: profiles, follows,
 * blocks, remarks, reports, user lists, search, avatar, school and grade lists, push settings,
 * points, VIP products, use days, exp, favourites sync, IM infos and profile updates.
 */
package replacement.server;

import replacement.server.ReplacementServer.Part;
import replacement.server.Store.Fav;
import replacement.server.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class UserRoutes {

    static final int PAGE = 20;

    private UserRoutes() {
    }

    static void register(ReplacementServer server) {
        final Store s = server.store;

        server.get("/v1/user/my_detail", r -> {
            User me = r.auth();
            return Json.obj("user", s.userJson(me, me));
        });

        server.get("/v1/user/detail", r -> {
            User viewer = r.user();
            User u = s.needUser(r.need("uid"));
            if (viewer != null && u.blocked.contains(viewer.uid)) {
                throw new ApiError(ApiError.FORBIDDEN, "对方已将你拉黑");
            }
            Map<String, Object> data = Json.obj("user", s.userJson(u, viewer));
            List<Object> photos = new ArrayList<Object>();
            for (Store.Photo p : PhotoRoutes.newestFirst(s)) {
                if (p.uid == u.uid && photos.size() < 4) {
                    photos.add(PhotoRoutes.photoJson(s, p, viewer));
                }
            }
            List<Object> forums = new ArrayList<Object>();
            for (Store.Forum f : s.forums.values()) {
                if (f.members.contains(u.uid)) {
                    forums.add(ForumRoutes.forumJson(s, f, viewer));
                }
            }
            List<Object> posts = new ArrayList<Object>();
            for (Store.Post p : ForumRoutes.newestFirst(s)) {
                if (p.uid == u.uid && posts.size() < 3) {
                    posts.add(ForumRoutes.postJson(s, p, viewer));
                }
            }
            List<Object> questions = new ArrayList<Object>();
            List<Object> answered = new ArrayList<Object>();
            for (Store.Question q : QaRoutes.newestFirst(s)) {
                if (q.uid == u.uid && questions.size() < 3) {
                    questions.add(QaRoutes.questionJson(s, q, viewer));
                }
                if (QaRoutes.answeredBy(s, q, u.uid) && answered.size() < 3) {
                    answered.add(QaRoutes.questionJson(s, q, viewer));
                }
            }
            data.put("photos", photos);
            data.put("forums", forums);
            data.put("posts", posts);
            data.put("questions", questions);
            data.put("answers", answered);
            return data;
        });

        server.get("/v1/user/easemob_info", r -> {
            User viewer = r.auth();
            String id = r.need("uid");
            User u = s.byHx(id);
            if (u == null) {
                u = s.needUser(id);
            }
            return Json.obj("user", s.userJson(u, viewer));
        });

        server.get("/v1/user/im_infos", r -> {
            User viewer = r.auth();
            List<Object> users = new ArrayList<Object>();
            for (String id : r.need("ids").split(",")) {
                User u = s.byHx(id.trim());
                if (u != null) {
                    users.add(s.userJson(u, viewer));
                }
            }
            return Json.obj("users", users);
        });

        server.get("/v1/user/search", r -> {
            User viewer = r.auth();
            String keyword = r.need("keyword").trim();
            List<Object> users = new ArrayList<Object>();
            for (User u : s.users.values()) {
                if (u.uid != viewer.uid && !u.blocked.contains(viewer.uid)
                        && (u.nickname.contains(keyword) || String.valueOf(u.uid).equals(keyword))
                        && users.size() < PAGE) {
                    users.add(s.userJson(u, viewer));
                }
            }
            return Json.obj("users", users);
        });

        server.get("/v1/user/followers", r -> {
            User viewer = r.auth();
            User u = s.needUser(r.need("uid"));
            List<User> all = new ArrayList<User>();
            for (User o : s.users.values()) {
                if (o.following.contains(u.uid)) {
                    all.add(o);
                }
            }
            Collections.reverse(all);
            return Json.obj("follower_num", all.size(), "followers", page(s, all, r.num("offset", 0), viewer));
        });

        server.get("/v1/user/friends", r -> {
            User viewer = r.auth();
            User u = s.needUser(r.need("uid"));
            List<User> all = new ArrayList<User>();
            for (Long id : u.following) {
                all.add(s.user(id));
            }
            Collections.reverse(all);
            return Json.obj("friend_num", all.size(), "friends", page(s, all, r.num("offset", 0), viewer));
        });

        server.get("/v1/user/blacklist", r -> {
            User me = r.auth();
            List<User> all = new ArrayList<User>();
            for (Long id : me.blocked) {
                all.add(s.user(id));
            }
            Collections.reverse(all);
            return Json.obj("blacklist", page(s, all, r.num("offset", 0), me));
        });

        server.post("/v1/user/follow", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            if (u.uid == me.uid) {
                throw new ApiError(ApiError.BAD_PARAM, "不能关注自己");
            }
            if (u.blocked.contains(me.uid)) {
                throw new ApiError(ApiError.FORBIDDEN, "对方已将你拉黑");
            }
            me.blocked.remove(u.uid);
            if (me.following.add(u.uid)) {
                s.message(u.uid, me.uid, 21, Json.obj("create_user", s.userJson(me, u)));
            }
            return Json.obj("follow_me", u.following.contains(me.uid));
        });

        server.post("/v1/user/unfollow", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            me.following.remove(u.uid);
            return Json.obj("follow_me", u.following.contains(me.uid));
        });

        server.post("/v1/user/block", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            if (u.uid == me.uid) {
                throw new ApiError(ApiError.BAD_PARAM, "不能拉黑自己");
            }
            me.blocked.add(u.uid);
            me.following.remove(u.uid);
            u.following.remove(me.uid);
            return null;
        });

        server.post("/v1/user/unblock", r -> {
            User me = r.auth();
            me.blocked.remove(s.needUser(r.need("uid")).uid);
            return null;
        });

        server.post("/v1/user/remark", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            String remark = r.p("remark");
            if (remark == null || remark.trim().isEmpty()) {
                me.remarks.remove(u.uid);
            } else if (remark.length() > 20) {
                throw new ApiError(ApiError.BAD_PARAM, "备注不能超过20个字");
            } else {
                me.remarks.put(u.uid, remark.trim());
            }
            return null;
        });

        server.post("/v1/user/report", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            s.reports.add(Json.obj("kind", "user", "uid", u.uid, "by", me.uid, "time", Store.now()));
            return null;
        });

        server.post("/v1/user/avatar", r -> {
            User me = r.auth();
            Part part = r.files.get("avatar");
            if (part == null || part.data.length == 0) {
                throw new ApiError(ApiError.BAD_PARAM, "请选择头像");
            }
            String key = s.putFile("avatar", ".jpg", part.type, part.data);
            me.avatar = s.base + key;
            me.avatarTiny = s.base + key + "!tiny";
            return Json.obj("avatar", me.avatar, "avatar_tiny", me.avatarTiny);
        });

        server.post("/v1/user/update", r -> {
            User me = r.auth();
            String nickname = r.p("nickname");
            if (nickname != null) {
                nickname = nickname.trim();
                if (nickname.isEmpty() || nickname.length() > 16) {
                    throw new ApiError(1106, "昵称需为1到16个字");
                }
                for (User o : s.users.values()) {
                    if (o.uid != me.uid && o.nickname.equals(nickname)) {
                        throw new ApiError(1105, "昵称已被使用");
                    }
                }
            }
            String signature = r.p("signature");
            if (signature != null && signature.length() > 60) {
                throw new ApiError(1108, "签名不能超过60个字");
            }
            if (nickname != null) {
                me.nickname = nickname;
            }
            if (signature != null) {
                me.signature = signature;
            }
            if (r.p("sex") != null) {
                me.sex = (int) r.num("sex", me.sex);
            }
            if (r.p("age") != null) {
                me.age = String.valueOf(r.num("age", 0));
            }
            if (r.p("city_id") != null) {
                me.cityId = r.p("city_id");
            }
            if (r.p("uni_id") != null) {
                me.uniId = r.p("uni_id");
                Map<String, Object> school = findRegion(Json.arr(s.seed.get("regions")), me.uniId);
                me.school = school == null ? "" : Json.str(school.get("name"), "");
            }
            if (r.p("school") != null) {
                me.school = r.p("school");
            }
            if (r.p("grade_id") != null) {
                me.gradeId = (int) r.num("grade_id", 0);
                me.grade = "";
                for (Object g : Json.arr(s.seed.get("grades"))) {
                    if (Json.num(Json.map(g).get("id"), -1) == me.gradeId) {
                        me.grade = Json.str(Json.map(g).get("name"), "");
                    }
                }
            }
            return Json.obj("user", s.userJson(me, me));
        });

        server.get("/v1/user/grades", r -> s.seed("grades"));

        server.get("/v1/user/schools", r -> {
            List<Object> regions = Json.arr(s.seed.get("regions"));
            String parent = r.p("parent_id");
            List<Object> level;
            int type;
            if (parent == null) {
                Map<String, Object> region = r.p("region_id") == null ? null
                        : findRegion(regions, r.p("region_id"));
                if (region != null && !Json.arr(region.get("children")).isEmpty()) {
                    level = Json.arr(region.get("children"));
                    type = depth(regions, r.p("region_id"), 1) + 1;
                } else {
                    level = regions;
                    type = 1;
                }
            } else {
                Map<String, Object> node = findRegion(regions, parent);
                if (node == null) {
                    throw new ApiError(ApiError.NOT_FOUND, "地区不存在");
                }
                level = Json.arr(node.get("children"));
                type = depth(regions, parent, 1) + 1;
            }
            List<Object> out = new ArrayList<Object>();
            for (Object o : level) {
                Map<String, Object> m = Json.map(o);
                out.add(Json.obj("id", Json.str(m.get("id"), ""), "name", m.get("name"),
                        "pinyin", m.get("pinyin"), "py", m.get("py")));
            }
            return Json.obj("data", out, "type", type);
        });

        server.get("/v1/user/push_configs", r -> {
            User me = r.auth();
            List<Object> configs = new ArrayList<Object>();
            for (int type = 1; type <= 7; type++) {
                Integer v = me.pushConfigs.get(type);
                configs.add(Json.obj("type", type, "status", v == null ? 1 : v));
            }
            return Json.obj("configs", configs);
        });

        server.post("/v1/user/push_config", r -> {
            User me = r.auth();
            long type = r.needNum("type");
            long status = r.needNum("status");
            if (type < 1 || type > 7 || (status != 0 && status != 1)) {
                throw new ApiError(ApiError.BAD_PARAM, "参数错误");
            }
            me.pushConfigs.put((int) type, (int) status);
            return null;
        });

        server.get("/v1/user/points", r -> Json.obj("point", r.auth().points));

        server.get("/v1/user/vip_products", r -> {
            r.auth();
            List<Object> products = new ArrayList<Object>();
            for (Object o : Json.arr(s.seed("vip_products"))) {
                Map<String, Object> m = Json.map(o);
                m.remove("days");
                products.add(m);
            }
            return Json.obj("products", products);
        });

        server.post("/v1/user/use_days", r -> {
            User me = r.auth();
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (!today.equals(me.lastUseDay)) {
                me.lastUseDay = today;
                me.useDays++;
            }
            return me.useDays;
        });

        server.post("/v1/user/exp", r -> {
            User me = r.auth();
            Map<String, Object> rules = Json.map(s.seed.get("exp_rules"));
            List<Object> result = new ArrayList<Object>();
            for (Object o : Json.arr(Json.parse(r.need("notices")))) {
                Map<String, Object> n = Json.map(o);
                long id = Json.num(n.get("id"), -1);
                long created = Json.num(n.get("create_time"), 0);
                long gain = Json.num(rules.get(Json.str(n.get("type"), "")), -1);
                boolean ok = id >= 0 && gain >= 0 && created <= Store.now() + 3600;
                if (ok && me.expNotices.add(created * 100000L + id)) {
                    me.exp += gain;
                }
                result.add(Json.obj("id", id, "result", ok));
            }
            return Json.obj("result", result, "exp", s.expJson(me));
        });

        server.get("/v1/user/favorites", r -> {
            User me = r.auth();
            long version = r.num("version", 0);
            List<Fav> newer = new ArrayList<Fav>();
            for (Fav f : me.favorites) {
                if (f.version > version) {
                    newer.add(f);
                }
            }
            newer.sort((a, b) -> Long.compare(a.version, b.version));
            List<Object> out = new ArrayList<Object>();
            long last = version;
            for (int i = 0; i < newer.size() && i < PAGE; i++) {
                Fav f = newer.get(i);
                out.add(Json.obj("type", f.type, "create_time", f.createTime, "subject", f.subject,
                        "subject_id", f.subjectId, "uid", String.valueOf(me.uid), "action", f.action));
                last = f.version;
            }
            return Json.obj("favorites", out, "last", String.valueOf(last), "continue", newer.size() > PAGE);
        });

        server.post("/v1/user/favorites", r -> {
            User me = r.auth();
            for (Object o : Json.arr(Json.parse(r.need("favorites")))) {
                Map<String, Object> m = Json.map(o);
                int type = (int) Json.num(m.get("type"), 0);
                String subjectId = Json.str(m.get("subject_id"), null);
                String action = Json.str(m.get("action"), "add");
                if (type == 0 || subjectId == null || !("add".equals(action) || "del".equals(action))) {
                    throw new ApiError(ApiError.BAD_PARAM, "收藏数据错误");
                }
                Fav fav = null;
                for (Fav f : me.favorites) {
                    if (f.type == type && f.subjectId.equals(subjectId)) {
                        fav = f;
                    }
                }
                if (fav == null) {
                    fav = new Fav();
                    fav.type = type;
                    fav.subjectId = subjectId;
                    me.favorites.add(fav);
                }
                fav.action = action;
                fav.createTime = Json.num(m.get("create_time"), Store.now());
                if (m.get("subject") != null) {
                    fav.subject = m.get("subject");
                }
                fav.version = ++me.favVersion;
            }
            return Json.obj("last", String.valueOf(me.favVersion));
        });

        server.post("/v1/user/awake_chat", r -> {
            User me = r.auth();
            User to = s.byHx(r.need("to"));
            if (to == null) {
                throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
            }
            if (to.blocked.contains(me.uid)) {
                throw new ApiError(ApiError.FORBIDDEN, "对方已将你拉黑");
            }
            to.wakeups.add(Json.obj("from", me.hxUser, "text", r.p("text"), "time", Store.now()));
            return null;
        });
    }

    static List<Object> page(Store s, List<User> all, long offset, User viewer) {
        List<Object> out = new ArrayList<Object>();
        for (int i = (int) Math.max(0, offset); i < all.size() && out.size() < PAGE; i++) {
            out.add(s.userJson(all.get(i), viewer));
        }
        return out;
    }

    static Map<String, Object> findRegion(List<Object> nodes, String id) {
        for (Object o : nodes) {
            Map<String, Object> m = Json.map(o);
            if (id.equals(Json.str(m.get("id"), null))) {
                return m;
            }
            Map<String, Object> found = findRegion(Json.arr(m.get("children")), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Level of the node with this id (1 = top), or 0 when absent. */
    static int depth(List<Object> nodes, String id, int level) {
        for (Object o : nodes) {
            Map<String, Object> m = Json.map(o);
            if (id.equals(Json.str(m.get("id"), null))) {
                return level;
            }
            int d = depth(Json.arr(m.get("children")), id, level + 1);
            if (d > 0) {
                return d;
            }
        }
        return 0;
    }
}

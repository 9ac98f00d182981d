/*
 * Stands in for: the web pages of the app's backend that the app shows in its web views: the
 * rankings, the mall and its emoji groups (each product links to the app's own payment route),
 * the experience, points, VIP and question-bank pages, and a stand-in page for the outside points
 * mall that /v1/duiba/url leads to. Plain HTML made from the store; the help pages that only
 * explain are seed media (see Store.file).
 */
package replacement.server;

import replacement.server.ReplacementServer.Raw;
import replacement.server.Store.Group;
import replacement.server.Store.Post;
import replacement.server.Store.Question;
import replacement.server.Store.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PageRoutes {

    static final int RANK_SIZE = 50;
    /** Product types of the payment route: a VIP term (key of vip_products), an emoji group (id of face_groups). */
    static final int VIP = 10;
    static final int FACES = 12;

    private PageRoutes() {
    }

    static void register(ReplacementServer server) {
        final Store s = server.store;

        // rankings: the user and whom they follow by exp; everyone by exp, adopted answers or elite posts
        server.get("/ranklist/friends", r -> {
            User me = r.auth();
            Map<Long, Long> score = new HashMap<Long, Long>();
            score.put(me.uid, me.exp);
            for (Long id : me.following) {
                score.put(id, s.user(id).exp);
            }
            return ranking(s, "好友排行", score);
        });

        server.get("/ranklist/global", r -> {
            String type = r.p("type");
            if ("adopt".equals(type)) {
                return ranking(s, "采纳排行", merits(s, true, false));
            } else if ("elite_post".equals(type)) {
                return ranking(s, "精华帖排行", merits(s, false, true));
            }
            Map<Long, Long> score = new HashMap<Long, Long>();
            for (User u : s.users.values()) {
                score.put(u.uid, u.exp);
            }
            return ranking(s, "全球排行", score);
        });

        server.get("/user_elite/index", r -> ranking(s, "学霸达人", merits(s, true, true)));

        server.get("/page/exp", r -> {
            Map<String, Object> names = Json.obj("share", "分享", "sign_in", "圈子签到", "adopted", "回答被采纳");
            StringBuilder body = new StringBuilder("<ul>");
            for (Map.Entry<String, Object> e : Json.map(s.seed.get("exp_rules")).entrySet()) {
                body.append("<li>").append(Json.str(names.get(e.getKey()), e.getKey())).append(" +")
                        .append(e.getValue()).append("</li>");
            }
            body.append("</ul><ul>");
            List<Object> levels = Json.arr(s.seed.get("exp_levels"));
            for (int i = 0; i < levels.size(); i++) {
                body.append("<li>Lv").append(i + 1).append(" ").append(levels.get(i)).append("经验</li>");
            }
            return page("经验与等级", body.append("</ul>"));
        });

        server.get("/page/zhuanqian", r -> {
            StringBuilder body = new StringBuilder("<ul>");
            for (Object o : Json.arr(s.seed.get("rec_apps"))) {
                Map<String, Object> app = Json.map(o);
                body.append("<li>安装").append(app.get("name")).append(" +").append(app.get("point")).append("学币</li>");
            }
            return page("赚学币", body.append("</ul><p>学币可以在学霸商城兑换VIP和表情。</p>"));
        });

        server.get("/tiku", r -> {
            StringBuilder body = new StringBuilder("<ul>");
            for (Question q : QaRoutes.newestFirst(s)) {
                body.append("<li><a href=\"valbelix://app.example/qa/question?question_id=").append(q.id).append("\">")
                        .append(q.content).append("</a> ").append(QaRoutes.cateStr(s, q.gradeId, q.courseId)).append("</li>");
            }
            return page("题库", body.append("</ul>"));
        });

        server.get("/vip/sign", r -> {
            User me = r.auth();
            String state = s.isVip(me) ? "VIP会员有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(me.vipUntil * 1000))
                    : "你还不是VIP会员";
            return page("VIP会员", "<p>" + state + "</p>" + vipList(s));
        });

        // the mall: VIP terms and emoji groups, each a link to the app's payment screen
        server.get("/mall", r -> {
            User me = r.user();
            return page("学霸商城", (me == null ? "" : "<p>我的学币：" + me.points + "</p>") + "<h2>VIP会员</h2>"
                    + vipList(s) + "<h2>表情</h2>" + faceList(s, me)
                    + "<p><a href=\"valbelix://app.example/duiba\">学币兑换礼品</a></p>");
        });

        server.get("/mall/face_groups", r -> page("表情商城", faceList(s, r.user())));

        server.get("/mall/face_group", r -> {
            long id = r.needNum("id");
            for (Object o : Json.arr(s.seed.get("face_groups"))) {
                Map<String, Object> g = Json.map(o);
                if (Json.num(g.get("id"), -1) == id) {
                    StringBuilder flags = new StringBuilder("<p>");
                    for (Object f : Json.arr(g.get("faces"))) {
                        flags.append(Json.map(f).get("flag"));
                    }
                    return page(Json.str(g.get("name"), ""), flags + "</p><ul>" + faceItem(g, r.user()) + "</ul>");
                }
            }
            throw new ApiError(ApiError.NOT_FOUND, "表情不存在");
        });

        // the outside points mall: its address is a stand-in page of this server for the signed-in user
        server.get("/v1/duiba/url", r -> {
            r.auth();
            String key = r.headers.get("authorization");
            return Raw.redirect(s.base + "/duiba/index?t=" + enc(key == null ? r.p("t") : key));
        });

        server.get("/duiba/index", r -> {
            User me = r.auth();
            return page("积分商城", "<p>" + me.nickname + "的学币：" + me.points + "</p><p>兑换礼品的积分商城是外部服务，这里不能兑换。</p>");
        });
    }

    static Raw page(String title, CharSequence body) {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
        return Raw.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A ranking page: the users of the map, highest score first (ties by uid), at most RANK_SIZE. */
    static Raw ranking(Store s, String title, Map<Long, Long> score) {
        List<Long> ranked = new ArrayList<Long>(score.keySet());
        ranked.sort((a, b) -> score.get(a).equals(score.get(b)) ? Long.compare(a, b)
                : Long.compare(score.get(b), score.get(a)));
        StringBuilder list = new StringBuilder("<ol>");
        for (int i = 0; i < ranked.size() && i < RANK_SIZE; i++) {
            list.append("<li>").append(s.user(ranked.get(i)).nickname).append(" ").append(score.get(ranked.get(i)))
                    .append("</li>");
        }
        return page(title, list.append("</ol>"));
    }

    /** Per user: how many of their answers were adopted and/or how many of their posts are elite. */
    private static Map<Long, Long> merits(Store s, boolean adopted, boolean elite) {
        Map<Long, Long> score = new HashMap<Long, Long>();
        for (Group g : s.groups.values()) {
            if (adopted && g.adopted && !g.deleted) {
                score.merge(g.uid, 1L, Long::sum);
            }
        }
        for (Post p : s.posts.values()) {
            if (elite && p.elite && !p.deleted) {
                score.merge(p.uid, 1L, Long::sum);
            }
        }
        return score;
    }

    private static String vipList(Store s) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Object o : Json.arr(s.seed.get("vip_products"))) {
            Map<String, Object> p = Json.map(o);
            list.append("<li>").append(payLink(p, VIP, Json.num(p.get("key"), 0))).append(" ")
                    .append(p.get("point")).append("学币</li>");
        }
        return list.append("</ul>").toString();
    }

    private static String faceList(Store s, User me) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Object o : Json.arr(s.seed.get("face_groups"))) {
            list.append(faceItem(Json.map(o), me));
        }
        return list.append("</ul>").toString();
    }

    private static String faceItem(Map<String, Object> g, User me) {
        long id = Json.num(g.get("id"), 0);
        return me != null && me.ownedFaces.contains(id) ? "<li>" + g.get("name") + " 已拥有</li>"
                : "<li>" + payLink(g, FACES, id) + " " + g.get("point") + "学币</li>";
    }

    /** A product's link to the payment screen (AlipayActivity reads these parameters; prices in fen). */
    private static String payLink(Map<String, Object> p, int type, long id) {
        String name = Json.str(p.get("name"), "");
        return "<a href=\"valbelix://app.example/payment?product_name=" + enc(name) + "&product_type=" + type
                + "&product_id=" + id + "&product_point=" + Json.num(p.get("point"), 0) + "&product_price="
                + Math.round(Json.dbl(p.get("price"), 0)) + "\">" + name + "</a>";
    }

    private static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

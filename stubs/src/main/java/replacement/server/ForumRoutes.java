/*
 * Stands in for: the circle (forum) endpoints (/v1/forum/...) of the app's backend: circles by
 * class, join/quit, sign-in, posts, comments and sub-comments, likes, reports, moderation by a
 * circle's admins, messages with unread counts, and the VIP emoji groups.
 */
package replacement.server;

import replacement.server.ReplacementServer.Req;
import replacement.server.Store.Comment;
import replacement.server.Store.Forum;
import replacement.server.Store.Message;
import replacement.server.Store.Post;
import replacement.server.Store.SubComment;
import replacement.server.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ForumRoutes {

    static final int PAGE = 20;
    static final int HOT_SCORE = 5;

    private ForumRoutes() {
    }

    /** Circles to start from, from the seed's forum_classes; admins are seed users. */
    static void seed(Store s) {
        for (Object c : Json.arr(s.seed.get("forum_classes"))) {
            Map<String, Object> cls = Json.map(c);
            for (Object o : Json.arr(cls.get("forums"))) {
                Map<String, Object> m = Json.map(o);
                Forum f = new Forum();
                f.id = Json.num(m.get("forum_id"), 0);
                f.classId = Json.num(cls.get("class_id"), 0);
                f.className = Json.str(cls.get("class_name"), "");
                f.homeClass = (int) Json.num(cls.get("home_class"), 1);
                f.name = Json.str(m.get("name"), "");
                f.intro = Json.str(m.get("intro"), "");
                f.pic = Json.str(m.get("pic"), "");
                f.recommend = Json.num(m.get("is_recommend"), 0) == 1;
                for (Object a : Json.arr(m.get("admins"))) {
                    User u = s.seedUser(Json.str(a, ""));
                    if (u != null) {
                        f.admins.add(u.uid);
                        f.members.add(u.uid);
                    }
                }
                s.forums.put(f.id, f);
            }
        }
        // posts to start from, from the seed's forum_posts, with their comments
        for (Object o : Json.arr(s.seed.get("forum_posts"))) {
            Map<String, Object> m = Json.map(o);
            Post p = new Post();
            p.id = s.newId();
            p.forumId = Json.num(m.get("forum_id"), 0);
            p.uid = s.seedUser(Json.str(m.get("author"), "")).uid;
            p.title = Json.str(m.get("title"), "");
            p.content = Json.str(m.get("content"), "");
            p.elite = Json.num(m.get("elite"), 0) == 1;
            p.top = Json.num(m.get("top"), 0) == 1;
            p.addTime = Store.now();
            p.eliteTime = p.elite ? p.addTime : 0;
            p.lastCommentTime = p.addTime;
            s.posts.put(p.id, p);
            for (Object co : Json.arr(m.get("comments"))) {
                Map<String, Object> cm = Json.map(co);
                Comment c = new Comment();
                c.id = s.newId();
                c.postId = p.id;
                c.uid = s.seedUser(Json.str(cm.get("author"), "")).uid;
                c.content = Json.str(cm.get("content"), "");
                c.floor = ++p.floors;
                c.addTime = p.addTime;
                s.comments.put(c.id, c);
            }
        }
    }

    static List<Post> newestFirst(Store s) {
        List<Post> all = new ArrayList<Post>();
        for (Post p : s.posts.values()) {
            if (!p.deleted) {
                all.add(p);
            }
        }
        all.sort((a, b) -> Long.compare(b.id, a.id));
        return all;
    }

    static Map<String, Object> forumJson(Store s, Forum f, User viewer) {
        int postNum = 0;
        Post newest = null;
        for (Post p : s.posts.values()) {
            if (p.forumId == f.id && !p.deleted) {
                postNum++;
                if (newest == null || p.id > newest.id) {
                    newest = p;
                }
            }
        }
        List<Object> admins = new ArrayList<Object>();
        for (Long uid : f.admins) {
            admins.add(s.userJson(s.user(uid), viewer));
        }
        return Json.obj("forum_id", f.id, "name", f.name, "intro", f.intro, "pic", f.pic,
                "user_num", f.members.size(), "sum_num", postNum, "is_recommend", f.recommend ? 1 : 0,
                "newest_post", newest == null ? "" : newest.title,
                "has_sign_in", viewer != null && today().equals(f.signIns.get(viewer.uid)),
                "is_joined", viewer != null && f.members.contains(viewer.uid),
                "regular_admins", admins);
    }

    static boolean isAdmin(Store s, long forumId, User u) {
        Forum f = s.forums.get(forumId);
        return u != null && f != null && f.admins.contains(u.uid);
    }

    static Map<String, Object> postJson(Store s, Post p, User viewer) {
        Forum f = s.forums.get(p.forumId);
        boolean admin = isAdmin(s, p.forumId, viewer);
        boolean own = viewer != null && viewer.uid == p.uid;
        int comments = 0;
        for (Comment c : s.comments.values()) {
            if (c.postId == p.id && !c.deleted) {
                comments++;
            }
        }
        return Json.obj("post_id", p.id, "forum_id", p.forumId, "forum_name", f.name, "forum_pic", f.pic,
                "user", s.userJson(s.user(p.uid), viewer), "title", p.title, "content", p.content,
                "pics", p.pics, "has_pic", p.pics.isEmpty() ? 0 : 1, "is_elite", p.elite ? 1 : 0,
                "is_top", p.top ? 1 : 0, "is_hot", comments + p.likes.size() >= HOT_SCORE ? 1 : 0,
                "is_new", Store.now() - p.addTime < 86400 ? 1 : 0, "is_locked", p.locked ? 1 : 0,
                "floor_num", p.floors, "comment_num", comments, "like_num", p.likes.size(),
                "last_comment_time", p.lastCommentTime, "add_time", p.addTime,
                "elite_add_time", p.eliteTime,
                "privileges", Json.obj("delete", admin || own, "lock", admin, "elite", admin,
                        "ban", admin, "top", admin));
    }

    static Map<String, Object> subCommentJson(Store s, SubComment sc, Post p, User viewer) {
        boolean admin = isAdmin(s, p.forumId, viewer);
        return Json.obj("sub_comment_id", sc.id, "user", s.userJson(s.user(sc.uid), viewer),
                "content", sc.content, "add_time", sc.addTime, "is_host", sc.uid == p.uid ? 1 : 0,
                "privileges", Json.obj("delete", admin || (viewer != null && viewer.uid == sc.uid),
                        "ban", admin));
    }

    static Map<String, Object> commentJson(Store s, Comment c, Post p, User viewer) {
        boolean admin = isAdmin(s, p.forumId, viewer);
        List<Object> subs = new ArrayList<Object>();
        int subNum = 0;
        for (SubComment sc : s.subComments.values()) {
            if (sc.commentId == c.id && !sc.deleted) {
                subNum++;
                if (subs.size() < 3) {
                    subs.add(subCommentJson(s, sc, p, viewer));
                }
            }
        }
        return Json.obj("comment_id", c.id, "post_id", c.postId, "user", s.userJson(s.user(c.uid), viewer),
                "content", c.content, "pics", c.pics, "floor", c.floor, "sub_comment_num", subNum,
                "sub_comments", subs, "add_time", c.addTime, "is_host", c.uid == p.uid ? 1 : 0,
                "privileges", Json.obj("delete", admin || (viewer != null && viewer.uid == c.uid),
                        "ban", admin));
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(Store.now() * 1000));
    }

    static Forum needForum(Store s, long id) {
        Forum f = s.forums.get(id);
        if (f == null) {
            throw new ApiError(ApiError.NOT_FOUND, "圈子不存在");
        }
        return f;
    }

    static Post needPost(Store s, long id) {
        Post p = s.posts.get(id);
        if (p == null || p.deleted) {
            throw new ApiError(ApiError.NOT_FOUND, "帖子不存在");
        }
        return p;
    }

    static void checkNotBanned(Forum f, User u) {
        Long until = f.bans.get(u.uid);
        if (until != null && until > Store.now()) {
            throw new ApiError(ApiError.FORBIDDEN, "你已被禁言");
        }
    }

    static void needAdmin(Store s, long forumId, User u) {
        if (!isAdmin(s, forumId, u)) {
            throw new ApiError(ApiError.FORBIDDEN, "没有权限");
        }
    }

    /**
     * Images of a create call: [{"width","height","key"}, ...] (or one object) from the upload
     * target, as {url, thumb_url, width, height}; keys must name stored uploads.
     */
    static List<Object> pics(Store s, String json) {
        List<Object> out = new ArrayList<Object>();
        if (json == null || json.trim().isEmpty()) {
            return out;
        }
        Object parsed = Json.parse(json);
        List<Object> items = parsed instanceof List ? Json.arr(parsed) : Json.list(parsed);
        for (Object o : items) {
            Map<String, Object> m = Json.map(o);
            String key = Json.str(m.get("key"), "");
            if (!s.files.containsKey(key)) {
                throw new ApiError(ApiError.BAD_PARAM, "图片不存在");
            }
            out.add(Json.obj("url", s.base + key, "thumb_url", s.base + key + "!thumb",
                    "width", Json.num(m.get("width"), 0), "height", Json.num(m.get("height"), 0)));
        }
        return out;
    }

    /** Users named in a "1,2" mention list. */
    static Set<Long> mentions(Store s, String list) {
        Set<Long> out = new HashSet<Long>();
        if (list != null) {
            for (String id : list.split(",")) {
                try {
                    long uid = Long.parseLong(id.trim());
                    if (s.user(uid) != null) {
                        out.add(uid);
                    }
                } catch (NumberFormatException e) {
                    // not a uid
                }
            }
        }
        return out;
    }

    static Map<String, Object> circleMessage(Store s, Forum f, Post p, Comment c, User from, long toUid,
            long contentId, String content, User target, long targetId, String targetContent, String kind) {
        User to = s.user(toUid);
        return Json.obj("forum", Json.obj("id", f.id, "name", f.name),
                "post", Json.obj("id", p.id, "title", p.title),
                "comment", c == null ? null : Json.obj("id", c.id),
                "create_user", s.userJson(from, to),
                "create_content", Json.obj("id", contentId, "content", content),
                "target_user", target == null ? null : s.userJson(target, to),
                "target_content", target == null ? null : Json.obj("id", targetId, "content", targetContent),
                "type", kind);
    }

    static void register(ReplacementServer server) {
        final Store s = server.store;

        server.get("/v1/forum/classes", r -> {
            User viewer = r.user();
            List<Object> out = new ArrayList<Object>();
            Map<Long, Map<String, Object>> byClass = new java.util.LinkedHashMap<Long, Map<String, Object>>();
            for (Forum f : s.forums.values()) {
                Map<String, Object> cls = byClass.get(f.classId);
                if (cls == null) {
                    cls = Json.obj("class_id", f.classId, "class_name", f.className, "forums", new ArrayList<Object>());
                    byClass.put(f.classId, cls);
                    out.add(cls);
                }
                Json.arr(cls.get("forums")).add(forumJson(s, f, viewer));
            }
            return out;
        });

        server.get("/v1/forum/my", r -> {
            User me = r.auth();
            List<Object> mine = new ArrayList<Object>();
            List<Object> recommended = new ArrayList<Object>();
            for (Forum f : s.forums.values()) {
                if (f.members.contains(me.uid)) {
                    mine.add(forumJson(s, f, me));
                } else if (f.recommend) {
                    recommended.add(forumJson(s, f, me));
                }
            }
            return Json.obj("my_forums", mine, "recommend_forums", recommended);
        });

        server.get("/v1/forum/user_forums", r -> {
            User viewer = r.user();
            User u = s.needUser(r.need("uid"));
            List<Object> out = new ArrayList<Object>();
            for (Forum f : s.forums.values()) {
                if (f.members.contains(u.uid)) {
                    out.add(forumJson(s, f, viewer));
                }
            }
            return Json.obj("forums", out);
        });

        server.get("/v1/forum/detail", r -> Json.obj("forum",
                forumJson(s, needForum(s, r.needNum("forum_id")), r.user())));

        server.get("/v1/forum/search", r -> {
            User viewer = r.user();
            String keyword = r.need("keyword").trim();
            List<Object> out = new ArrayList<Object>();
            for (Forum f : s.forums.values()) {
                if (f.name.contains(keyword) || f.intro.contains(keyword)) {
                    out.add(forumJson(s, f, viewer));
                }
            }
            return Json.obj("forums", out);
        });

        // the circle's ranking page: its members by posts and comments written there
        server.get("/forum/ranklist", r -> {
            Forum f = needForum(s, r.needNum("forum_id"));
            Map<Long, Long> score = new java.util.HashMap<Long, Long>();
            for (Post p : s.posts.values()) {
                if (p.forumId == f.id && !p.deleted) {
                    score.merge(p.uid, 1L, Long::sum);
                    for (Comment c : s.comments.values()) {
                        if (c.postId == p.id && !c.deleted) {
                            score.merge(c.uid, 1L, Long::sum);
                        }
                    }
                }
            }
            return PageRoutes.ranking(s, f.name + "达人榜", score);
        });

        server.post("/v1/forum/join", r -> {
            User me = r.auth();
            Forum f = needForum(s, r.needNum("forum_id"));
            if (!f.members.add(me.uid)) {
                throw new ApiError(ApiError.BAD_PARAM, "已经加入了这个圈子");
            }
            return Json.obj("result", true);
        });

        server.post("/v1/forum/quit", r -> {
            User me = r.auth();
            Forum f = needForum(s, r.needNum("forum_id"));
            if (!f.members.remove(me.uid)) {
                throw new ApiError(ApiError.BAD_PARAM, "还没有加入这个圈子");
            }
            return Json.obj("result", true);
        });

        server.post("/v1/forum/sign_in", r -> {
            User me = r.auth();
            Forum f = needForum(s, r.needNum("forum_id"));
            if (!f.members.contains(me.uid)) {
                throw new ApiError(ApiError.FORBIDDEN, "加入圈子后才能签到");
            }
            if (today().equals(f.signIns.get(me.uid))) {
                throw new ApiError(ApiError.BAD_PARAM, "今天已经签到过了");
            }
            f.signIns.put(me.uid, today());
            me.exp += Json.num(Json.map(s.seed.get("exp_rules")).get("sign_in"), 0);
            return null;
        });

        server.get("/v1/forum/posts", r -> {
            User viewer = r.user();
            Forum f = needForum(s, r.needNum("forum_id"));
            boolean elite = "elite".equals(r.p("type"));
            long cursor = r.num("cursor", Long.MAX_VALUE);
            List<Post> list = new ArrayList<Post>();
            for (Post p : s.posts.values()) {
                if (p.forumId == f.id && !p.deleted && (!elite || p.elite)
                        && (elite ? p.eliteTime : p.lastCommentTime) < cursor) {
                    list.add(p);
                }
            }
            list.sort((a, b) -> elite ? Long.compare(b.eliteTime, a.eliteTime)
                    : a.lastCommentTime != b.lastCommentTime ? Long.compare(b.lastCommentTime, a.lastCommentTime)
                    : Long.compare(b.id, a.id));
            List<Object> posts = new ArrayList<Object>();
            for (Post p : list) {
                if (posts.size() < PAGE && (viewer == null || !viewer.blocked.contains(p.uid))) {
                    posts.add(postJson(s, p, viewer));
                }
            }
            Map<String, Object> data = Json.obj("posts", posts);
            if (r.p("cursor") == null && !elite) {
                List<Object> tops = new ArrayList<Object>();
                for (Post p : s.posts.values()) {
                    if (p.forumId == f.id && !p.deleted && p.top) {
                        tops.add(postJson(s, p, viewer));
                    }
                }
                data.put("forum", forumJson(s, f, viewer));
                data.put("ads", s.seed("forum_ads"));
                data.put("top_posts", tops);
            }
            return data;
        });

        server.get("/v1/forum/user_posts", r -> {
            User viewer = r.user();
            User u = s.needUser(r.need("uid"));
            long cursor = r.num("cursor", Long.MAX_VALUE);
            List<Object> posts = new ArrayList<Object>();
            for (Post p : newestFirst(s)) {
                if (p.uid == u.uid && p.id <= cursor && posts.size() < PAGE) {
                    posts.add(postJson(s, p, viewer));
                }
            }
            return Json.obj("posts", posts);
        });

        server.get("/v1/forum/hot_posts", r -> {
            List<Post> hot = new ArrayList<Post>();
            for (Post p : s.posts.values()) {
                if (!p.deleted && Store.now() - p.lastCommentTime < 7 * 86400) {
                    hot.add(p);
                }
            }
            hot.sort((a, b) -> Integer.compare(score(s, b), score(s, a)));
            List<Object> out = new ArrayList<Object>();
            for (Post p : hot) {
                if (out.size() < 5 && score(s, p) > 0) {
                    Forum f = s.forums.get(p.forumId);
                    String pic = p.pics.isEmpty() ? f.pic : Json.str(Json.map(p.pics.get(0)).get("url"), f.pic);
                    out.add(Json.obj("post_id", p.id, "title", p.title, "pic", pic,
                            "url", s.base + "/forum/post/" + p.id));
                }
            }
            return Json.obj("posts", out);
        });

        server.get("/v1/forum/comments", r -> {
            User viewer = r.user();
            Post p = needPost(s, r.needNum("post_id"));
            boolean reverse = "2".equals(r.p("order"));
            boolean hostOnly = "host".equals(r.p("filter"));
            long floor = r.num("floor", 0);
            String cursorText = r.p("cursor");
            long cursor = r.num("cursor", 0);
            List<Comment> list = new ArrayList<Comment>();
            for (Comment c : s.comments.values()) {
                if (c.postId != p.id || c.deleted || (hostOnly && c.uid != p.uid)
                        || (viewer != null && viewer.blocked.contains(c.uid))) {
                    continue;
                }
                if (cursorText != null && (reverse ? c.id > cursor : c.id <= cursor)) {
                    continue;
                }
                if (cursorText == null && floor > 0 && c.floor < floor) {
                    continue;
                }
                list.add(c);
            }
            list.sort((a, b) -> reverse ? Long.compare(b.id, a.id) : Long.compare(a.id, b.id));
            List<Object> comments = new ArrayList<Object>();
            for (Comment c : list) {
                if (comments.size() < PAGE) {
                    comments.add(commentJson(s, c, p, viewer));
                }
            }
            Map<String, Object> data = Json.obj("comments", comments);
            if (cursorText == null) {
                data.put("post", postJson(s, p, viewer));
                data.put("ads", s.seed("forum_ads"));
            }
            return data;
        });

        server.get("/v1/forum/sub_comments", r -> {
            User viewer = r.user();
            Post p = needPost(s, r.needNum("post_id"));
            Comment c = s.comments.get(r.needNum("comment_id"));
            if (c == null || c.deleted || c.postId != p.id) {
                throw new ApiError(ApiError.NOT_FOUND, "回复不存在");
            }
            long cursor = r.num("cursor", 0);
            List<Object> subs = new ArrayList<Object>();
            for (SubComment sc : s.subComments.values()) {
                if (sc.commentId == c.id && !sc.deleted && sc.id > cursor && subs.size() < PAGE) {
                    subs.add(subCommentJson(s, sc, p, viewer));
                }
            }
            Map<String, Object> data = Json.obj("sub_comments", subs);
            if (r.p("cursor") == null) {
                data.put("post", postJson(s, p, viewer));
                data.put("comment", commentJson(s, c, p, viewer));
            }
            return data;
        });

        server.post("/v1/forum/post", r -> {
            User me = r.auth();
            Forum f = needForum(s, r.needNum("forum_id"));
            checkNotBanned(f, me);
            String title = r.p("title") == null ? "" : r.p("title").trim();
            String content = r.p("content") == null ? "" : r.p("content").trim();
            if (title.isEmpty() || title.length() > 50) {
                throw new ApiError(ApiError.BAD_PARAM, "标题需为1到50个字");
            }
            List<Object> pics = pics(s, r.p("pics"));
            if (content.isEmpty() && pics.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "内容不能为空");
            }
            s.checkCaptcha(me, r);
            Post p = new Post();
            p.id = s.newId();
            p.forumId = f.id;
            p.uid = me.uid;
            p.title = title;
            p.content = content;
            p.pics = pics;
            p.addTime = Store.now();
            p.lastCommentTime = p.addTime;
            s.posts.put(p.id, p);
            for (Long uid : mentions(s, r.p("mention"))) {
                s.message(uid, me.uid, 7, circleMessage(s, f, p, null, me, uid, p.id, p.content, null, 0, null, "post"));
            }
            return Json.obj("post_id", p.id);
        });

        server.post("/v1/forum/comment", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            Forum f = s.forums.get(p.forumId);
            checkNotBanned(f, me);
            if (p.locked) {
                throw new ApiError(ApiError.FORBIDDEN, "帖子已锁定，不能回复");
            }
            String content = r.p("content") == null ? "" : r.p("content").trim();
            List<Object> pics = pics(s, r.p("pics"));
            if (content.isEmpty() && pics.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "内容不能为空");
            }
            s.checkCaptcha(me, r);
            Comment c = new Comment();
            c.id = s.newId();
            c.postId = p.id;
            c.uid = me.uid;
            c.content = content;
            c.pics = pics;
            c.floor = ++p.floors;
            c.addTime = Store.now();
            p.lastCommentTime = c.addTime;
            s.comments.put(c.id, c);
            s.message(p.uid, me.uid, 1, circleMessage(s, f, p, c, me, p.uid, c.id, content, null, 0, null, "comment"));
            for (Long uid : mentions(s, r.p("mention"))) {
                s.message(uid, me.uid, 7, circleMessage(s, f, p, c, me, uid, c.id, content, null, 0, null, "comment"));
            }
            return Json.obj("comment_id", c.id, "floor", c.floor);
        });

        server.post("/v1/forum/sub_comment", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            Forum f = s.forums.get(p.forumId);
            Comment c = s.comments.get(r.needNum("comment_id"));
            if (c == null || c.deleted || c.postId != p.id) {
                throw new ApiError(ApiError.NOT_FOUND, "回复不存在");
            }
            checkNotBanned(f, me);
            if (p.locked) {
                throw new ApiError(ApiError.FORBIDDEN, "帖子已锁定，不能回复");
            }
            SubComment target = null;
            if (r.p("reply_to") != null) {
                target = s.subComments.get(r.num("reply_to", 0));
                if (target == null || target.deleted || target.commentId != c.id) {
                    throw new ApiError(ApiError.NOT_FOUND, "回复不存在");
                }
            }
            String content = r.p("content") == null ? "" : r.p("content").trim();
            if (content.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "内容不能为空");
            }
            s.checkCaptcha(me, r);
            SubComment sc = new SubComment();
            sc.id = s.newId();
            sc.commentId = c.id;
            sc.postId = p.id;
            sc.uid = me.uid;
            sc.replyTo = target == null ? 0 : target.id;
            sc.content = content;
            sc.addTime = Store.now();
            p.lastCommentTime = sc.addTime;
            s.subComments.put(sc.id, sc);
            s.message(c.uid, me.uid, 2, circleMessage(s, f, p, c, me, c.uid, sc.id, content,
                    s.user(c.uid), c.id, c.content, "sub_comment"));
            if (target != null && target.uid != c.uid) {
                s.message(target.uid, me.uid, 3, circleMessage(s, f, p, c, me, target.uid, sc.id, content,
                        s.user(target.uid), target.id, target.content, "sub_comment"));
            }
            for (Long uid : mentions(s, r.p("mention"))) {
                s.message(uid, me.uid, 7, circleMessage(s, f, p, c, me, uid, sc.id, content,
                        s.user(c.uid), c.id, c.content, "sub_comment"));
            }
            return subCommentJson(s, sc, p, me);
        });

        server.post("/v1/forum/like", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            if (!p.likes.add(me.uid)) {
                throw new ApiError(ApiError.BAD_PARAM, "已经赞过了");
            }
            return Json.obj("like_num", p.likes.size());
        });

        server.post("/v1/forum/delete_post", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            if (p.uid != me.uid) {
                needAdmin(s, p.forumId, me);
            }
            p.deleted = true;
            systemMessage(s, p.uid, me.uid, "你的话题「" + p.title + "」被圈主删除", "");
            return null;
        });

        server.post("/v1/forum/delete_comment", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            Comment c = s.comments.get(r.needNum("comment_id"));
            if (c == null || c.deleted || c.postId != p.id) {
                throw new ApiError(ApiError.NOT_FOUND, "回复不存在");
            }
            if (c.uid != me.uid) {
                needAdmin(s, p.forumId, me);
            }
            c.deleted = true;
            return null;
        });

        server.post("/v1/forum/delete_sub_comment", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            SubComment sc = s.subComments.get(r.needNum("sub_comment_id"));
            if (sc == null || sc.deleted || sc.postId != p.id) {
                throw new ApiError(ApiError.NOT_FOUND, "回复不存在");
            }
            if (sc.uid != me.uid) {
                needAdmin(s, p.forumId, me);
            }
            sc.deleted = true;
            return null;
        });

        moderate(server, "/v1/forum/lock", (p, on) -> p.locked = true);
        moderate(server, "/v1/forum/unlock", (p, on) -> p.locked = false);
        moderate(server, "/v1/forum/elite", (p, on) -> {
            p.elite = true;
            p.eliteTime = Store.now();
        });
        moderate(server, "/v1/forum/unelite", (p, on) -> {
            p.elite = false;
            p.eliteTime = 0;
        });
        moderate(server, "/v1/forum/top", (p, on) -> p.top = true);
        moderate(server, "/v1/forum/untop", (p, on) -> p.top = false);

        server.post("/v1/forum/ban", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            long days = r.needNum("days");
            if (days <= 0) {
                throw new ApiError(ApiError.BAD_PARAM, "禁言天数错误");
            }
            boolean any = false;
            for (Forum f : s.forums.values()) {
                if (f.admins.contains(me.uid) && !f.admins.contains(u.uid)) {
                    f.bans.put(u.uid, Store.now() + days * 86400);
                    any = true;
                    systemMessage(s, u.uid, me.uid, "你在圈子「" + f.name + "」被禁言" + days + "天", "");
                }
            }
            if (!any) {
                throw new ApiError(ApiError.FORBIDDEN, "没有权限");
            }
            return null;
        });

        server.post("/v1/forum/unban", r -> {
            User me = r.auth();
            User u = s.needUser(r.need("uid"));
            boolean any = false;
            for (Forum f : s.forums.values()) {
                if (f.admins.contains(me.uid)) {
                    f.bans.remove(u.uid);
                    any = true;
                }
            }
            if (!any) {
                throw new ApiError(ApiError.FORBIDDEN, "没有权限");
            }
            return null;
        });

        server.post("/v1/forum/report", r -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            long commentId = r.num("comment_id", 0);
            if (commentId != 0 && (s.comments.get(commentId) == null || s.comments.get(commentId).postId != p.id)) {
                throw new ApiError(ApiError.NOT_FOUND, "回复不存在");
            }
            s.reports.add(Json.obj("kind", "post", "post_id", p.id, "comment_id", commentId, "by", me.uid,
                    "time", Store.now()));
            return null;
        });

        server.get("/v1/forum/faces", r -> {
            User me = r.user();
            List<Object> groups = new ArrayList<Object>();
            for (Object o : Json.arr(s.seed("face_groups"))) {
                Map<String, Object> g = Json.map(o);
                g.put("own", me != null && me.ownedFaces.contains(Json.num(g.get("id"), 0)));
                groups.add(g);
            }
            return Json.obj("face_groups", groups);
        });

        server.get("/v1/forum/unread", r -> {
            User me = r.auth();
            Map<String, Object> detail = Json.obj();
            Map<String, Object> times = Json.obj();
            for (String t : r.need("types").split(",")) {
                int type = Integer.parseInt(t.trim());
                int count = 0;
                long last = 0;
                for (Message m : s.messages) {
                    if (m.toUid == me.uid && m.type == type) {
                        last = Math.max(last, m.addTime);
                        if (!m.read) {
                            count++;
                        }
                    }
                }
                detail.put(String.valueOf(type), count);
                times.put(String.valueOf(type), last);
            }
            return Json.obj("detail", detail, "update_time", times);
        });

        server.get("/v1/forum/messages", r -> {
            User me = r.auth();
            Set<Integer> types = new HashSet<Integer>();
            for (String t : r.need("types").split(",")) {
                types.add(Integer.parseInt(t.trim()));
            }
            long cursor = r.num("cursor", Long.MAX_VALUE);
            long count = r.num("count", PAGE);
            List<Object> out = new ArrayList<Object>();
            for (int i = s.messages.size() - 1; i >= 0; i--) {
                Message m = s.messages.get(i);
                if (m.toUid != me.uid || !types.contains(m.type)) {
                    continue;
                }
                if (r.p("cursor") == null) {
                    m.read = true;
                }
                if (m.id <= cursor && out.size() < count) {
                    out.add(Json.obj("id", m.id, "type", m.type, "add_time", m.addTime, "data", m.data));
                }
            }
            return Json.obj("messages", out);
        });
    }

    interface Moderation {
        void apply(Post p, boolean on);
    }

    private static void moderate(ReplacementServer server, String path, Moderation action) {
        final Store s = server.store;
        server.post(path, (Req r) -> {
            User me = r.auth();
            Post p = needPost(s, r.needNum("post_id"));
            if (r.p("forum_id") != null && r.num("forum_id", 0) != p.forumId) {
                throw new ApiError(ApiError.BAD_PARAM, "帖子不在这个圈子");
            }
            needAdmin(s, p.forumId, me);
            action.apply(p, true);
            String done = path.endsWith("/unlock") ? "已解除锁定" : path.endsWith("/lock") ? "被锁定"
                    : path.endsWith("/unelite") ? "被取消加精" : path.endsWith("/elite") ? "被加精"
                    : path.endsWith("/untop") ? "被取消置顶" : "被置顶";
            systemMessage(s, p.uid, me.uid, "你的话题「" + p.title + "」" + done,
                    "valbelix://app.example/forum/post?post_id=" + p.id);
            return null;
        });
    }

    /** A system message (type 91): a text, and where tapping it leads (or ""). */
    static void systemMessage(Store s, long toUid, long fromUid, String content, String router) {
        s.message(toUid, fromUid, 91, Json.obj("content", content, "router", router));
    }

    private static int score(Store s, Post p) {
        int comments = 0;
        for (Comment c : s.comments.values()) {
            if (c.postId == p.id && !c.deleted) {
                comments++;
            }
        }
        return comments + p.likes.size();
    }
}

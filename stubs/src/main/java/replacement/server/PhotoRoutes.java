/*
 * Stands in for: the photo endpoints (/v1/photo/...) of the app's backend: posting a photo with
 * tags, feeds (hot, new, by sex, grade, tag or user), explore by tag, detail, likes, deletes,
 * reports and tag search.
 */
package replacement.server;

import replacement.server.Store.Photo;
import replacement.server.Store.Tag;
import replacement.server.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PhotoRoutes {

    static final int PAGE = 20;
    static final int TAG_PAGE = 5;

    private PhotoRoutes() {
    }

    /** Tags to start from, from the seed's photo_tags. */
    static void seed(Store s) {
        for (Object o : Json.arr(s.seed.get("photo_tags"))) {
            Map<String, Object> m = Json.map(o);
            Tag t = new Tag();
            t.id = s.newId();
            t.name = Json.str(m.get("name"), "");
            t.type = (int) Json.num(m.get("type"), 0);
            t.addTime = Store.now();
            s.tags.put(t.id, t);
        }
    }

    static List<Photo> newestFirst(Store s) {
        List<Photo> all = new ArrayList<Photo>();
        for (Photo p : s.photos.values()) {
            if (!p.deleted) {
                all.add(p);
            }
        }
        all.sort((a, b) -> Long.compare(b.id, a.id));
        return all;
    }

    static List<Photo> photosOf(Store s, Tag t) {
        List<Photo> out = new ArrayList<Photo>();
        for (Photo p : newestFirst(s)) {
            for (Object[] pt : p.tags) {
                if ((Long) pt[0] == t.id) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    static Map<String, Object> tagJson(Store s, Tag t, Map<String, Object> position) {
        List<Photo> photos = photosOf(s, t);
        return Json.obj("id", t.id, "name", t.name, "type", t.type, "photo_num", photos.size(),
                "add_time", t.addTime, "last", photos.isEmpty() ? null : String.valueOf(photos.get(0).id),
                "position", position);
    }

    static Map<String, Object> photoJson(Store s, Photo p, User viewer) {
        List<Object> tags = new ArrayList<Object>();
        for (Object[] pt : p.tags) {
            tags.add(tagJson(s, s.tags.get((Long) pt[0]), Json.map(pt[1])));
        }
        boolean liked = false;
        for (Long[] like : p.likes) {
            liked |= viewer != null && like[1] == viewer.uid;
        }
        return Json.obj("id", p.id, "pic", p.pic, "like_num", p.likes.size(), "add_time", p.addTime,
                "user", s.userJson(s.user(p.uid), viewer), "status", 0, "description", p.description,
                "tags", tags, "is_like", liked, "last", String.valueOf(p.id));
    }

    static Map<String, Object> likeJson(Store s, Long[] like, User viewer) {
        return Json.obj("id", like[0], "add_time", like[2], "user", s.userJson(s.user(like[1]), viewer));
    }

    static Photo needPhoto(Store s, long id) {
        Photo p = s.photos.get(id);
        if (p == null || p.deleted) {
            throw new ApiError(ApiError.NOT_FOUND, "照片不存在");
        }
        return p;
    }

    static Tag tagNamed(Store s, String name) {
        for (Tag t : s.tags.values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** Tags that have photos, the most recently used first; "last" is the newest photo's id. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> explore(Store s, ReplacementServer.Req r) {
        User viewer = r.user();
        long cursor = r.num("cursor", Long.MAX_VALUE);
        List<Object[]> withPhotos = new ArrayList<Object[]>();
        for (Tag t : s.tags.values()) {
            List<Photo> photos = photosOf(s, t);
            if (!photos.isEmpty() && photos.get(0).id < cursor) {
                withPhotos.add(new Object[]{t, photos});
            }
        }
        withPhotos.sort((a, b) -> Long.compare(((List<Photo>) b[1]).get(0).id, ((List<Photo>) a[1]).get(0).id));
        List<Object> tags = new ArrayList<Object>();
        for (Object[] e : withPhotos) {
            if (tags.size() >= TAG_PAGE) {
                break;
            }
            Map<String, Object> t = tagJson(s, (Tag) e[0], null);
            List<Object> photos = new ArrayList<Object>();
            for (Photo p : (List<Photo>) e[1]) {
                if (photos.size() < 4) {
                    photos.add(photoJson(s, p, viewer));
                }
            }
            t.put("photos", photos);
            tags.add(t);
        }
        Map<String, Object> data = Json.obj("tags", tags);
        if (r.p("cursor") == null) {
            data.put("banner", s.seed("photo_banner"));
        }
        return data;
    }

    static void register(ReplacementServer server) {
        final Store s = server.store;

        server.get("/v1/photo/explore", r -> explore(s, r));

        server.get("/v1/photo/photos", r -> {
            User viewer = r.user();
            String gender = r.p("gender");
            String grade = r.p("grade");
            Tag tag = r.p("tag_id") == null ? null : s.tags.get(r.num("tag_id", 0));
            if (r.p("tag_id") != null && tag == null) {
                throw new ApiError(ApiError.NOT_FOUND, "标签不存在");
            }
            boolean recommend = "1".equals(r.p("recommend"));
            long count = r.num("count", PAGE);
            if (count <= 0) {
                count = PAGE;
            }
            List<Photo> list = new ArrayList<Photo>();
            for (Photo p : tag == null ? newestFirst(s) : photosOf(s, tag)) {
                User u = s.user(p.uid);
                if ((gender == null || String.valueOf(u.sex).equals(gender))
                        && (grade == null || String.valueOf(u.gradeId).equals(grade))
                        && (!recommend || !p.likes.isEmpty())
                        && (viewer == null || !viewer.blocked.contains(p.uid))) {
                    list.add(p);
                }
            }
            if (recommend) {
                list.sort((a, b) -> a.likes.size() != b.likes.size() ? Integer.compare(b.likes.size(), a.likes.size())
                        : Long.compare(b.id, a.id));
            }
            // paging: "last" is the photo id in the newest lists, the position in the hot list
            long start = 0;
            List<Object> photos = new ArrayList<Object>();
            if (recommend) {
                start = r.num("cursor", 0);
                for (int i = (int) start; i < list.size() && photos.size() < count; i++) {
                    Map<String, Object> m = photoJson(s, list.get(i), viewer);
                    m.put("last", String.valueOf(i + 1));
                    photos.add(m);
                }
            } else {
                long cursor = r.num("cursor", Long.MAX_VALUE);
                for (Photo p : list) {
                    if (p.id < cursor && photos.size() < count) {
                        photos.add(photoJson(s, p, viewer));
                    }
                }
            }
            Map<String, Object> data = Json.obj("photos", photos);
            if (tag != null) {
                data.put("tag", tagJson(s, tag, null));
            }
            return data;
        });

        server.get("/v1/photo/user_photos", r -> {
            User viewer = r.user();
            User u = s.needUser(r.need("uid"));
            long cursor = r.num("cursor", Long.MAX_VALUE);
            List<Object> photos = new ArrayList<Object>();
            for (Photo p : newestFirst(s)) {
                if (p.uid == u.uid && p.id < cursor && photos.size() < PAGE) {
                    photos.add(photoJson(s, p, viewer));
                }
            }
            return Json.obj("photos", photos);
        });

        server.get("/v1/photo/detail", r -> {
            User viewer = r.user();
            Photo p = needPhoto(s, r.needNum("photo_id"));
            List<Object> likes = new ArrayList<Object>();
            for (int i = p.likes.size() - 1; i >= 0 && likes.size() < 10; i--) {
                likes.add(likeJson(s, p.likes.get(i), viewer));
            }
            return Json.obj("photo", photoJson(s, p, viewer), "likes", likes);
        });

        server.get("/v1/photo/likes", r -> {
            User viewer = r.user();
            Photo p = needPhoto(s, r.needNum("photo_id"));
            long cursor = r.num("cursor", Long.MAX_VALUE);
            List<Object> likes = new ArrayList<Object>();
            for (int i = p.likes.size() - 1; i >= 0 && likes.size() < PAGE; i--) {
                if (p.likes.get(i)[0] < cursor) {
                    likes.add(likeJson(s, p.likes.get(i), viewer));
                }
            }
            return Json.obj("likes", likes);
        });

        server.get("/v1/photo/tags", r -> {
            String keyword = r.p("keyword") == null ? "" : r.p("keyword").trim();
            List<Tag> found = new ArrayList<Tag>();
            for (Tag t : s.tags.values()) {
                if (t.name.contains(keyword)) {
                    found.add(t);
                }
            }
            found.sort((a, b) -> Integer.compare(photosOf(s, b).size(), photosOf(s, a).size()));
            List<Object> tags = new ArrayList<Object>();
            for (Tag t : found) {
                if (tags.size() < PAGE) {
                    tags.add(tagJson(s, t, null));
                }
            }
            return Json.obj("tags", tags);
        });

        server.post("/v1/photo/add", r -> {
            User me = r.auth();
            List<Object> pics = ForumRoutes.pics(s, r.need("pic"));
            if (pics.size() != 1) {
                throw new ApiError(ApiError.BAD_PARAM, "请选择一张照片");
            }
            String description = r.p("description") == null ? "" : r.p("description").trim();
            if (description.length() > 140) {
                throw new ApiError(ApiError.BAD_PARAM, "描述不能超过140字");
            }
            List<Object[]> tags = new ArrayList<Object[]>();
            if (r.p("tags") != null) {
                for (Object o : Json.arr(Json.parse(r.p("tags")))) {
                    Map<String, Object> m = Json.map(o);
                    String name = Json.str(m.get("name"), "").trim();
                    if (name.isEmpty() || name.length() > 12) {
                        throw new ApiError(ApiError.BAD_PARAM, "标签需为1到12个字");
                    }
                    tags.add(new Object[]{name, m.get("position")});
                }
            }
            s.checkCaptcha(me, r);
            Photo p = new Photo();
            p.id = s.newId();
            p.uid = me.uid;
            p.description = description;
            p.pic = Json.map(pics.get(0));
            p.addTime = Store.now();
            for (Object[] t : tags) {
                Tag tag = tagNamed(s, (String) t[0]);
                if (tag == null) {
                    tag = new Tag();
                    tag.id = s.newId();
                    tag.name = (String) t[0];
                    tag.addTime = p.addTime;
                    s.tags.put(tag.id, tag);
                }
                p.tags.add(new Object[]{tag.id, t[1]});
            }
            s.photos.put(p.id, p);
            return Json.obj("photo_id", p.id);
        });

        server.post("/v1/photo/like", r -> {
            User me = r.auth();
            Photo p = needPhoto(s, r.needNum("photo_id"));
            for (Long[] like : p.likes) {
                if (like[1] == me.uid) {
                    throw new ApiError(ApiError.BAD_PARAM, "已经赞过了");
                }
            }
            p.likes.add(new Long[]{s.newId(), me.uid, Store.now()});
            s.message(p.uid, me.uid, 41, Json.obj("create_user", s.userJson(me, s.user(p.uid)),
                    "photo", Json.obj("id", p.id, "pic_url", p.pic.get("thumb_url"))));
            return null;
        });

        server.post("/v1/photo/unlike", r -> {
            User me = r.auth();
            Photo p = needPhoto(s, r.needNum("photo_id"));
            if (!p.likes.removeIf(like -> like[1] == me.uid)) {
                throw new ApiError(ApiError.BAD_PARAM, "还没有赞过");
            }
            return null;
        });

        server.post("/v1/photo/delete", r -> {
            User me = r.auth();
            Photo p = needPhoto(s, r.needNum("photo_id"));
            if (p.uid != me.uid) {
                throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的照片");
            }
            p.deleted = true;
            return null;
        });

        server.post("/v1/photo/report", r -> {
            User me = r.auth();
            Photo p = needPhoto(s, r.needNum("photo_id"));
            s.reports.add(Json.obj("kind", "photo", "photo_id", p.id, "by", me.uid, "time", Store.now()));
            return null;
        });
    }
}

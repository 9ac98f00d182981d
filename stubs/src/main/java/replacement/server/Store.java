/*
 * Stands in for: the app backend's database. Everything the replacement server keeps lives here,
 * in memory: the lists loaded from replacement/server/seed.json and what users create.
 */
package replacement.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Store {

    static final String SEED_RESOURCE = "/replacement/server/seed.json";
    static final String SEED_FILE = "stubs/src/main/resources/replacement/server/seed.json";

    /** A week, the life of an access token. */
    static final long TOKEN_LIFE = 7L * 24 * 3600;

    final String base;
    final Map<String, Object> seed;
    final SecureRandom random = new SecureRandom();

    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, String> fileTypes = new HashMap<String, String>();
    final Map<String, Map<String, Object>> charges = new LinkedHashMap<String, Map<String, Object>>();
    final Map<String, Long> uploadPolicies = new HashMap<String, Long>();
    long nextUid = 10001;
    long nextFile = 1;
    long nextCharge = 1;

    // forum, Q&A and photo data (see ForumRoutes, QaRoutes, PhotoRoutes)
    final Map<Long, Forum> forums = new LinkedHashMap<Long, Forum>();
    final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
    final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();
    final Map<Long, SubComment> subComments = new LinkedHashMap<Long, SubComment>();
    final Map<Long, Question> questions = new LinkedHashMap<Long, Question>();
    final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    final Map<Long, Answer> answers = new LinkedHashMap<Long, Answer>();
    final Map<Long, Photo> photos = new LinkedHashMap<Long, Photo>();
    final Map<Long, Tag> tags = new LinkedHashMap<Long, Tag>();
    final List<Message> messages = new ArrayList<Message>();
    final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
    final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
    long nextId = 1;

    Store(String base, Map<String, Object> seed) {
        this.base = base;
        this.seed = Json.map(hostify(seed));
        for (Object o : Json.arr(this.seed.get("users"))) {
            Map<String, Object> m = Json.map(o);
            User u = newUser(Json.str(m.get("platform"), "weibo"), Json.str(m.get("platform_uid"), null));
            u.nickname = Json.str(m.get("nickname"), u.nickname);
            u.sex = (int) Json.num(m.get("sex"), 0);
            u.signature = Json.str(m.get("signature"), "");
            u.points = Json.num(m.get("points"), 0);
            u.exp = Json.num(m.get("exp"), 0);
            u.studyTime = Json.num(m.get("study_time"), 0);
        }
        ForumRoutes.seed(this);
        QaRoutes.seed(this);
        PhotoRoutes.seed(this);
    }

    static Map<String, Object> loadSeed() {
        try {
            byte[] data = null;
            InputStream in = Store.class.getResourceAsStream(SEED_RESOURCE);
            if (in != null) {
                try {
                    data = in.readAllBytes();
                } finally {
                    in.close();
                }
            } else {
                Path p = Paths.get(SEED_FILE);
                if (!Files.exists(p)) {
                    throw new IllegalStateException("seed data not found: classpath " + SEED_RESOURCE
                            + " or " + p.toAbsolutePath());
                }
                data = Files.readAllBytes(p);
            }
            return Json.map(Json.parse(new String(data, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("seed data unreadable", e);
        }
    }

    /** Seed strings name this server as "{host}"; they get its base URL. */
    private Object hostify(Object o) {
        if (o instanceof String) {
            return ((String) o).replace("{host}", base);
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : Json.map(o).entrySet()) {
                m.put(e.getKey(), hostify(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : Json.arr(o)) {
                l.add(hostify(x));
            }
            return l;
        }
        return o;
    }

    /** A deep copy of one seed entry. */
    Object seed(String key) {
        return Json.copy(seed.get(key));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    long newId() {
        return nextId++;
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- users and sessions

    static final class User {
        long uid;
        String platform;
        String platformUid;
        String nickname;
        int sex;
        String avatar = "";
        String avatarTiny = "";
        String signature = "";
        String age = "0";
        int gradeId;
        String grade = "";
        String cityId = "";
        String uniId = "";
        String school = "";
        long registered = now();
        long points;
        long exp;
        long studyTime;
        int useDays;
        String lastUseDay;
        int vipLevel;
        long vipUntil;
        String hxUser;
        String hxPassword;
        final Set<Long> following = new LinkedHashSet<Long>();
        final Set<Long> blocked = new LinkedHashSet<Long>();
        final Map<Long, String> remarks = new HashMap<Long, String>();
        final Map<Integer, Integer> pushConfigs = new TreeMap<Integer, Integer>();
        final List<Fav> favorites = new ArrayList<Fav>();
        long favVersion;
        final Set<Long> ownedFaces = new LinkedHashSet<Long>();
        final Set<String> installedApps = new LinkedHashSet<String>();
        final Set<Long> expNotices = new LinkedHashSet<Long>();
        final List<Map<String, Object>> wakeups = new ArrayList<Map<String, Object>>();
        final List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
        final List<Long> recentCreates = new ArrayList<Long>();
    }

    static final class Session {
        long uid;
        String accessToken;
        String refreshToken;
        long expires;
    }

    static final class Fav {
        int type;
        long createTime;
        Object subject;
        String subjectId;
        String action;
        long version;
    }

    User newUser(String platform, String platformUid) {
        User u = new User();
        u.uid = nextUid++;
        u.platform = platform;
        u.platformUid = platformUid;
        u.nickname = "学霸" + u.uid;
        u.hxUser = "hx" + u.uid;
        u.hxPassword = token().substring(0, 12);
        users.put(u.uid, u);
        return u;
    }

    User findByPlatform(String platform, String platformUid) {
        for (User u : users.values()) {
            if (platform.equals(u.platform) && platformUid.equals(u.platformUid)) {
                return u;
            }
        }
        return null;
    }

    /** A user named by "platform:platform uid" in the seed. */
    User seedUser(String ref) {
        int c = ref.indexOf(':');
        return c < 0 ? null : findByPlatform(ref.substring(0, c), ref.substring(c + 1));
    }

    User user(long uid) {
        return users.get(uid);
    }

    User needUser(String uid) {
        User u = null;
        if (uid != null) {
            try {
                u = users.get(Long.parseLong(uid.trim()));
            } catch (NumberFormatException e) {
                u = null;
            }
        }
        if (u == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        return u;
    }

    User byHx(String hx) {
        for (User u : users.values()) {
            if (u.hxUser.equals(hx)) {
                return u;
            }
        }
        return null;
    }

    Session login(User u) {
        Session s = new Session();
        s.uid = u.uid;
        s.accessToken = token();
        s.refreshToken = token();
        s.expires = now() + TOKEN_LIFE;
        sessions.put(s.accessToken, s);
        return s;
    }

    /** The user behind an "Authorization: token-uid" header (or a legacy t parameter). */
    User userForKey(String header, String t) {
        String key = header != null && !header.isEmpty() ? header : t;
        if (key == null) {
            return null;
        }
        key = key.trim();
        int dash = key.lastIndexOf('-');
        if (dash <= 0) {
            return null;
        }
        Session s = sessions.get(key.substring(0, dash));
        if (s == null || s.expires < now() || !String.valueOf(s.uid).equals(key.substring(dash + 1))) {
            return null;
        }
        return users.get(s.uid);
    }

    boolean isVip(User u) {
        return u.vipUntil > now();
    }

    /** exp {level, begin, end, all} from the level table of the seed. */
    Map<String, Object> expJson(User u) {
        List<Object> levels = Json.arr(seed.get("exp_levels"));
        int level = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (u.exp >= Json.num(levels.get(i), 0)) {
                level = i;
            }
        }
        long begin = levels.isEmpty() ? 0 : Json.num(levels.get(level), 0);
        long end = level + 1 < levels.size() ? Json.num(levels.get(level + 1), begin) : begin;
        return Json.obj("level", level + 1, "begin", begin, "end", end, "all", u.exp);
    }

    /** The user as viewer sees them (null viewer: nobody signed in). */
    Map<String, Object> userJson(User u, User viewer) {
        boolean self = viewer != null && viewer.uid == u.uid;
        int followers = 0;
        for (User o : users.values()) {
            if (o.following.contains(u.uid)) {
                followers++;
            }
        }
        int postNum = 0;
        for (Post p : posts.values()) {
            if (p.uid == u.uid && !p.deleted) {
                postNum++;
            }
        }
        int questionNum = 0;
        for (Question q : questions.values()) {
            if (q.uid == u.uid && !q.deleted) {
                questionNum++;
            }
        }
        int answerNum = 0;
        int adoptedNum = 0;
        for (Group g : groups.values()) {
            if (g.uid == u.uid && !g.deleted) {
                answerNum++;
                if (g.adopted) {
                    adoptedNum++;
                }
            }
        }
        int forumNum = 0;
        boolean admin = false;
        for (Forum f : forums.values()) {
            if (f.members.contains(u.uid)) {
                forumNum++;
            }
            admin |= f.admins.contains(u.uid);
        }
        int photoNum = 0;
        for (Photo p : photos.values()) {
            if (p.uid == u.uid && !p.deleted) {
                photoNum++;
            }
        }
        Map<String, Object> m = Json.obj(
                "uid", String.valueOf(u.uid),
                "id", u.uid,
                "uname", "u" + u.uid,
                "nickname", u.nickname,
                "sex", u.sex,
                "avatar", u.avatar,
                "avatar_tiny", u.avatarTiny,
                "type", "weibo".equals(u.platform) ? 2 : "renren".equals(u.platform) ? 1 : 3,
                "city_id", u.cityId,
                "uni_id", u.uniId,
                "grade_id", u.gradeId,
                "grade", u.grade,
                "age", u.age,
                "signature", u.signature,
                "school", u.school,
                "exp", expJson(u),
                "follower_num", followers,
                "friend_num", u.following.size(),
                "study_time", u.studyTime,
                "post_num", postNum,
                "question_num", questionNum,
                "answer_num", answerNum,
                "adopted_num", adoptedNum,
                "forum_num", forumNum,
                "photo_num", photoNum,
                "expert_level", adoptedNum / 10,
                "is_admin", admin,
                "hx_username", u.hxUser,
                "register_days", (now() - u.registered) / 86400 + 1);
        if (isVip(u)) {
            m.put("vip", Json.obj("level", u.vipLevel, "expire_time", u.vipUntil - now(),
                    "expire_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.vipUntil * 1000))));
        }
        if (self) {
            m.put("hx_password", u.hxPassword);
        }
        if (viewer != null && !self) {
            m.put("following", viewer.following.contains(u.uid));
            m.put("follow_me", u.following.contains(viewer.uid));
            m.put("blocking", viewer.blocked.contains(u.uid));
            String remark = viewer.remarks.get(u.uid);
            if (remark != null) {
                m.put("remark", remark);
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- files

    /** Keeps an upload and returns its key; the file is served at base + key. */
    String putFile(String dir, String ext, String type, byte[] data) {
        String key = "/files/" + dir + "/" + (nextFile++) + "_" + token().substring(0, 8) + ext;
        files.put(key, data);
        fileTypes.put(key, type);
        return key;
    }

    /** A stored upload or seed medium; a "!suffix" (thumbnail, tiny avatar) serves the same file. */
    ReplacementServer.Raw file(String path) {
        int bang = path.indexOf('!');
        String key = bang < 0 ? path : path.substring(0, bang);
        byte[] data = files.get(key);
        if (data == null) {
            Map<String, Object> media = Json.map(Json.map(seed.get("media")).get(key));
            if (media.isEmpty()) {
                return null;
            }
            data = Media.render(media);
            files.put(key, data);
            fileTypes.put(key, Media.type(media));
        }
        return ReplacementServer.Raw.bytes(fileTypes.get(key), data);
    }

    /** Bytes of a seed medium, e.g. to compute an md5 before anyone fetched it. */
    byte[] media(String key) {
        ReplacementServer.Raw raw = file(key);
        return raw == null ? new byte[0] : raw.body;
    }

    // ---------------------------------------------------------------- captcha

    static final class Captcha {
        String id;
        String code;
    }

    /**
     * The captcha rule: more than "burst" creations within "window_seconds" need a code. The
     * answer comes back in the verify_code parameter; a right one lets the call through and
     * starts a new window, a wrong one gets a new image (2005), none gets the first (2004).
     */
    void checkCaptcha(User u, ReplacementServer.Req req) {
        Map<String, Object> rule = Json.map(seed.get("captcha"));
        long burst = Json.num(rule.get("burst"), 3);
        long window = Json.num(rule.get("window_seconds"), 60);
        long now = now();
        u.recentCreates.removeIf(t -> t < now - window);
        String key = String.valueOf(u.uid);
        Captcha c = captchas.get(key);
        String sent = req.p("verify_code");
        if (c != null && sent != null) {
            if (sent.trim().equalsIgnoreCase(c.code)) {
                captchas.remove(key);
                u.recentCreates.clear();
                u.recentCreates.add(now);
                return;
            }
            throw new ApiError(2005, "验证码错误", Json.obj("image_url", newCaptcha(key)));
        }
        if (c != null || u.recentCreates.size() >= burst) {
            throw new ApiError(2004, "请输入验证码", Json.obj("image_url", newCaptcha(key)));
        }
        u.recentCreates.add(now);
    }

    private String newCaptcha(String key) {
        Captcha c = new Captcha();
        c.id = token().substring(0, 10);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append((char) ('0' + random.nextInt(10)));
        }
        c.code = code.toString();
        captchas.put(key, c);
        String path = "/captcha/" + c.id + ".png";
        files.put(path, Media.captcha(c.code));
        fileTypes.put(path, "image/png");
        return base + path;
    }

    /** The code a captcha image shows (what a user reads off it). */
    String captchaCode(String imageUrl) {
        for (Captcha c : captchas.values()) {
            if (imageUrl.endsWith("/captcha/" + c.id + ".png")) {
                return c.code;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- forum, Q&A, photos

    static final class Forum {
        long id;
        long classId;
        String className;
        int homeClass;
        String name;
        String intro;
        String pic;
        boolean recommend;
        final Set<Long> admins = new LinkedHashSet<Long>();
        final Set<Long> members = new LinkedHashSet<Long>();
        final Map<Long, String> signIns = new HashMap<Long, String>();
        final Map<Long, Long> bans = new HashMap<Long, Long>();
    }

    static final class Post {
        long id;
        long forumId;
        long uid;
        String title;
        String content;
        List<Object> pics = new ArrayList<Object>();
        boolean elite;
        boolean top;
        boolean locked;
        boolean deleted;
        long addTime;
        long eliteTime;
        long lastCommentTime;
        int floors = 1;
        final Set<Long> likes = new LinkedHashSet<Long>();
    }

    static final class Comment {
        long id;
        long postId;
        long uid;
        String content;
        List<Object> pics = new ArrayList<Object>();
        int floor;
        long addTime;
        boolean deleted;
    }

    static final class SubComment {
        long id;
        long commentId;
        long postId;
        long uid;
        long replyTo;
        String content;
        long addTime;
        boolean deleted;
    }

    static final class Question {
        long id;
        long uid;
        long gradeId;
        long courseId;
        String content;
        List<Object> pics = new ArrayList<Object>();
        long addTime;
        long lastDiscussTime;
        boolean deleted;
    }

    static final class Group {
        long id;
        long questionId;
        long uid;
        long addTime;
        boolean adopted;
        boolean thanked;
        boolean askedAdopt;
        boolean deleted;
    }

    static final class Answer {
        long id;
        long groupId;
        long uid;
        String content;
        List<Object> pics = new ArrayList<Object>();
        int type;
        long addTime;
    }

    static final class Photo {
        long id;
        long uid;
        String description;
        Map<String, Object> pic;
        final List<Object[]> tags = new ArrayList<Object[]>();
        final List<Long[]> likes = new ArrayList<Long[]>();
        long addTime;
        boolean deleted;
    }

    static final class Tag {
        long id;
        String name;
        int type;
        long addTime;
    }

    static final class Message {
        long id;
        long toUid;
        int type;
        long addTime;
        Map<String, Object> data;
        boolean read;
    }

    /** Leaves a message for a user (nobody gets messages about their own doing). */
    void message(long toUid, long fromUid, int type, Map<String, Object> data) {
        if (toUid == fromUid || users.get(toUid) == null) {
            return;
        }
        Message m = new Message();
        m.id = newId();
        m.toUid = toUid;
        m.type = type;
        m.addTime = now();
        m.data = data;
        messages.add(m);
    }
}

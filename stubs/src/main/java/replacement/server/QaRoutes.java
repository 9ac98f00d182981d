/*
 * Stands in for: the Q&A endpoints (/v1/qa/...) of the app's backend: categories, questions,
 * discussion groups (one per answerer) and their discussions, thank, adopt, ask-to-adopt,
 * deletes, reports and the Q&A alert.
 */
package replacement.server;

import replacement.server.Store.Answer;
import replacement.server.Store.Group;
import replacement.server.Store.Question;
import replacement.server.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class QaRoutes {

    static final int PAGE = 20;
    /** Code of an adopt of an answer that is already adopted. */
    static final int ALREADY_ADOPTED = 7122;

    static final int BY_ANSWERER = 1;
    static final int BY_ASKER = 2;
    static final int EVENT = 0;

    private QaRoutes() {
    }

    static void seed(Store s) {
        // categories, tops and alerts are read from the seed where they are answered
    }

    static List<Question> newestFirst(Store s) {
        List<Question> all = new ArrayList<Question>();
        for (Question q : s.questions.values()) {
            if (!q.deleted) {
                all.add(q);
            }
        }
        all.sort((a, b) -> Long.compare(b.id, a.id));
        return all;
    }

    static boolean answeredBy(Store s, Question q, long uid) {
        for (Group g : s.groups.values()) {
            if (g.questionId == q.id && g.uid == uid && !g.deleted) {
                return true;
            }
        }
        return false;
    }

    /** "grade course" names of a question's category. */
    static String cateStr(Store s, long gradeId, long courseId) {
        for (Object o : Json.arr(s.seed.get("qa_categories"))) {
            Map<String, Object> g = Json.map(o);
            if (Json.num(g.get("id"), -1) == gradeId) {
                for (Object c : Json.arr(g.get("courses"))) {
                    if (Json.num(Json.map(c).get("id"), -1) == courseId) {
                        return Json.str(g.get("name"), "") + " " + Json.str(Json.map(c).get("name"), "");
                    }
                }
            }
        }
        return null;
    }

    static List<Group> groupsOf(Store s, Question q) {
        List<Group> out = new ArrayList<Group>();
        for (Group g : s.groups.values()) {
            if (g.questionId == q.id && !g.deleted) {
                out.add(g);
            }
        }
        return out;
    }

    static List<Answer> answersOf(Store s, Group g) {
        List<Answer> out = new ArrayList<Answer>();
        for (Answer a : s.answers.values()) {
            if (a.groupId == g.id) {
                out.add(a);
            }
        }
        return out;
    }

    static Map<String, Object> questionJson(Store s, Question q, User viewer) {
        boolean solved = false;
        int discussions = 0;
        List<Group> groups = groupsOf(s, q);
        for (Group g : groups) {
            solved |= g.adopted;
            discussions += answersOf(s, g).size();
        }
        return Json.obj("id", q.id, "grade_id", q.gradeId, "course_id", q.courseId,
                "user", s.userJson(s.user(q.uid), viewer), "content", q.content, "pics", q.pics,
                "solved", solved ? 1 : 0, "answer_num", groups.size(), "discussion_num", discussions,
                "last_discuss_time", q.lastDiscussTime, "add_time", q.addTime,
                "cate_str", cateStr(s, q.gradeId, q.courseId));
    }

    static Map<String, Object> answerJson(Store s, Answer a, User viewer) {
        return Json.obj("id", a.id, "group_id", a.groupId, "user", s.userJson(s.user(a.uid), viewer),
                "content", a.content, "pics", a.pics, "type", a.type, "add_time", a.addTime);
    }

    static Map<String, Object> groupJson(Store s, Group g, User viewer) {
        List<Answer> answers = answersOf(s, g);
        return Json.obj("id", g.id,
                "first_discussion", answers.isEmpty() ? null : answerJson(s, answers.get(0), viewer),
                "discussion_num", answers.size(), "adopted", g.adopted ? 1 : 0, "thanked", g.thanked ? 1 : 0,
                "asked_adopt", g.askedAdopt ? 1 : 0, "add_time", g.addTime);
    }

    static Question needQuestion(Store s, long id) {
        Question q = s.questions.get(id);
        if (q == null || q.deleted) {
            throw new ApiError(ApiError.NOT_FOUND, "问题不存在");
        }
        return q;
    }

    static Group needGroup(Store s, long id) {
        Group g = s.groups.get(id);
        if (g == null || g.deleted) {
            throw new ApiError(ApiError.NOT_FOUND, "回答不存在");
        }
        return g;
    }

    static Answer addAnswer(Store s, Question q, Group g, User from, int type, String content, List<Object> pics) {
        Answer a = new Answer();
        a.id = s.newId();
        a.groupId = g.id;
        a.uid = from.uid;
        a.type = type;
        a.content = content;
        a.pics = pics;
        a.addTime = Store.now();
        s.answers.put(a.id, a);
        q.lastDiscussTime = a.addTime;
        return a;
    }

    static void notify(Store s, Question q, Group g, User from, long toUid, int type, Answer a) {
        User to = s.user(toUid);
        s.message(toUid, from.uid, type, Json.obj(
                "question", Json.obj("id", q.id, "content", q.content),
                "group", Json.obj("id", g.id, "uid", g.uid),
                "create_user", s.userJson(from, to),
                "create_content", Json.obj("id", a.id, "type", a.type, "content", a.content)));
    }

    static List<Object> questionPage(Store s, List<Question> list, long cursor, User viewer) {
        List<Object> out = new ArrayList<Object>();
        for (Question q : list) {
            if (q.id < cursor && out.size() < PAGE && (viewer == null || !viewer.blocked.contains(q.uid))) {
                out.add(questionJson(s, q, viewer));
            }
        }
        return out;
    }

    static void register(ReplacementServer server) {
        final Store s = server.store;

        server.get("/v1/qa/categories", r -> {
            List<Object> out = new ArrayList<Object>();
            for (Object o : Json.arr(s.seed("qa_categories"))) {
                Map<String, Object> g = Json.map(o);
                g.remove("forum_id");
                out.add(g);
            }
            return out;
        });

        server.get("/v1/qa/questions", r -> {
            User viewer = r.user();
            long grade = r.num("grade_id", 0);
            long course = r.num("course_id", 0);
            List<Question> list = new ArrayList<Question>();
            for (Question q : newestFirst(s)) {
                if ((grade == 0 || q.gradeId == grade) && (course == 0 || q.courseId == course)) {
                    list.add(q);
                }
            }
            Map<String, Object> data = Json.obj("questions",
                    questionPage(s, list, r.num("cursor", Long.MAX_VALUE), viewer));
            if (r.p("cursor") == null) {
                for (Object o : Json.arr(s.seed.get("qa_categories"))) {
                    Map<String, Object> g = Json.map(o);
                    Store.Forum f = s.forums.get(Json.num(g.get("forum_id"), -1));
                    if (Json.num(g.get("id"), -1) == grade && f != null) {
                        data.put("forum", ForumRoutes.forumJson(s, f, viewer));
                    }
                }
                data.put("tops", s.seed("qa_tops"));
            }
            return data;
        });

        server.get("/v1/qa/user_questions", r -> {
            User viewer = r.user();
            User u = s.needUser(r.need("uid"));
            List<Question> list = new ArrayList<Question>();
            for (Question q : newestFirst(s)) {
                if (q.uid == u.uid) {
                    list.add(q);
                }
            }
            return Json.obj("questions", questionPage(s, list, r.num("cursor", Long.MAX_VALUE), viewer));
        });

        server.get("/v1/qa/user_answered", r -> {
            User viewer = r.user();
            User u = s.needUser(r.need("uid"));
            List<Question> list = new ArrayList<Question>();
            for (Question q : newestFirst(s)) {
                if (answeredBy(s, q, u.uid)) {
                    list.add(q);
                }
            }
            return Json.obj("questions", questionPage(s, list, r.num("cursor", Long.MAX_VALUE), viewer));
        });

        server.get("/v1/qa/groups", r -> {
            User viewer = r.user();
            Question q = needQuestion(s, r.needNum("question_id"));
            long cursor = r.num("cursor", 0);
            List<Object> groups = new ArrayList<Object>();
            for (Group g : groupsOf(s, q)) {
                if (g.id > cursor && groups.size() < PAGE) {
                    groups.add(groupJson(s, g, viewer));
                }
            }
            Map<String, Object> data = Json.obj("discussion_groups", groups);
            if (r.p("cursor") == null) {
                data.put("question", questionJson(s, q, viewer));
            }
            return data;
        });

        server.get("/v1/qa/discussions", r -> {
            User viewer = r.user();
            Question q = needQuestion(s, r.needNum("question_id"));
            long answerer = r.needNum("answer_uid");
            Group group = null;
            for (Group g : groupsOf(s, q)) {
                if (g.uid == answerer) {
                    group = g;
                }
            }
            long cursor = r.num("cursor", 0);
            List<Object> discussions = new ArrayList<Object>();
            if (group != null) {
                for (Answer a : answersOf(s, group)) {
                    if (a.id > cursor && discussions.size() < PAGE) {
                        discussions.add(answerJson(s, a, viewer));
                    }
                }
            }
            Map<String, Object> data = Json.obj("discussions", discussions);
            if (r.p("cursor") == null) {
                data.put("question", questionJson(s, q, viewer));
                if (group != null) {
                    data.put("discussion_group", groupJson(s, group, viewer));
                }
            }
            return data;
        });

        server.post("/v1/qa/question", r -> {
            User me = r.auth();
            long grade = r.needNum("grade_id");
            long course = r.needNum("course_id");
            if (grade <= 0 || course <= 0 || cateStr(s, grade, course) == null) {
                throw new ApiError(ApiError.BAD_PARAM, "请选择年级和科目");
            }
            String content = r.p("content") == null ? "" : r.p("content").trim();
            List<Object> pics = ForumRoutes.pics(s, r.p("pics"));
            if (content.isEmpty() && pics.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "问题不能为空");
            }
            if (content.length() > 500) {
                throw new ApiError(ApiError.BAD_PARAM, "问题不能超过500字");
            }
            s.checkCaptcha(me, r);
            Question q = new Question();
            q.id = s.newId();
            q.uid = me.uid;
            q.gradeId = grade;
            q.courseId = course;
            q.content = content;
            q.pics = pics;
            q.addTime = Store.now();
            q.lastDiscussTime = q.addTime;
            s.questions.put(q.id, q);
            return Json.obj("question_id", q.id);
        });

        server.post("/v1/qa/discussion", r -> {
            User me = r.auth();
            Question q = needQuestion(s, r.needNum("question_id"));
            String content = r.p("content") == null ? "" : r.p("content").trim();
            List<Object> pics = ForumRoutes.pics(s, r.p("pics"));
            if (content.isEmpty() && pics.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "内容不能为空");
            }
            Group group = null;
            long answerer = me.uid == q.uid ? r.needNum("to_uid") : me.uid;
            for (Group g : groupsOf(s, q)) {
                if (g.uid == answerer) {
                    group = g;
                }
            }
            if (me.uid == q.uid && group == null) {
                throw new ApiError(ApiError.NOT_FOUND, "回答不存在");
            }
            s.checkCaptcha(me, r);
            boolean newGroup = group == null;
            if (newGroup) {
                group = new Group();
                group.id = s.newId();
                group.questionId = q.id;
                group.uid = me.uid;
                group.addTime = Store.now();
                s.groups.put(group.id, group);
            }
            Answer a = addAnswer(s, q, group, me, me.uid == q.uid ? BY_ASKER : BY_ANSWERER, content, pics);
            if (me.uid == q.uid) {
                notify(s, q, group, me, group.uid, 12, a);
            } else {
                notify(s, q, group, me, q.uid, newGroup ? 11 : 12, a);
            }
            return Json.obj("discussion", answerJson(s, a, me));
        });

        server.post("/v1/qa/ask_adopt", r -> {
            User me = r.auth();
            Question q = needQuestion(s, r.needNum("question_id"));
            Group group = null;
            for (Group g : groupsOf(s, q)) {
                if (g.uid == me.uid) {
                    group = g;
                }
            }
            if (group == null) {
                throw new ApiError(ApiError.NOT_FOUND, "你还没有回答这个问题");
            }
            if (group.adopted) {
                throw new ApiError(ALREADY_ADOPTED, "回答已被采纳");
            }
            if (group.askedAdopt) {
                throw new ApiError(ApiError.BAD_PARAM, "已经请求过采纳了");
            }
            group.askedAdopt = true;
            Answer a = addAnswer(s, q, group, me, EVENT, "请求采纳我的回答", new ArrayList<Object>());
            notify(s, q, group, me, q.uid, 12, a);
            return Json.obj("discussion", answerJson(s, a, me));
        });

        server.post("/v1/qa/adopt", r -> {
            User me = r.auth();
            Group group = needGroup(s, r.needNum("group_id"));
            Question q = needQuestion(s, group.questionId);
            if (q.uid != me.uid) {
                throw new ApiError(ApiError.FORBIDDEN, "只有提问者才能采纳");
            }
            for (Group g : groupsOf(s, q)) {
                if (g.adopted) {
                    throw g == group ? new ApiError(ALREADY_ADOPTED, "已经采纳过回答了")
                            : new ApiError(ApiError.BAD_PARAM, "已经采纳过其他回答了");
                }
            }
            group.adopted = true;
            User answerer = s.user(group.uid);
            answerer.exp += Json.num(Json.map(s.seed.get("exp_rules")).get("adopted"), 0);
            Answer a = addAnswer(s, q, group, me, EVENT, "采纳了这个回答", new ArrayList<Object>());
            notify(s, q, group, me, group.uid, 12, a);
            return Json.obj("discussion", answerJson(s, a, me));
        });

        server.post("/v1/qa/thank", r -> {
            User me = r.auth();
            Question q = needQuestion(s, r.needNum("question_id"));
            Group group = needGroup(s, r.needNum("group_id"));
            if (group.questionId != q.id) {
                throw new ApiError(ApiError.NOT_FOUND, "回答不存在");
            }
            if (q.uid != me.uid) {
                throw new ApiError(ApiError.FORBIDDEN, "只有提问者才能感谢");
            }
            if (group.thanked) {
                throw new ApiError(ApiError.BAD_PARAM, "已经感谢过了");
            }
            group.thanked = true;
            Answer a = addAnswer(s, q, group, me, EVENT, "感谢了这个回答", new ArrayList<Object>());
            notify(s, q, group, me, group.uid, 12, a);
            return Json.obj("discussion", answerJson(s, a, me));
        });

        server.post("/v1/qa/delete_question", r -> {
            User me = r.auth();
            Question q = needQuestion(s, r.needNum("question_id"));
            if (q.uid != me.uid) {
                throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的问题");
            }
            q.deleted = true;
            return null;
        });

        server.post("/v1/qa/delete_group", r -> {
            User me = r.auth();
            Group g = needGroup(s, r.needNum("group_id"));
            if (g.uid != me.uid) {
                throw new ApiError(ApiError.FORBIDDEN, "只能删除自己的回答");
            }
            if (g.adopted) {
                throw new ApiError(ApiError.FORBIDDEN, "已采纳的回答不能删除");
            }
            g.deleted = true;
            return null;
        });

        server.post("/v1/qa/report", r -> {
            User me = r.auth();
            Question q = needQuestion(s, r.needNum("question_id"));
            long groupId = r.num("group_id", 0);
            if (groupId != 0) {
                Group g = needGroup(s, groupId);
                if (g.questionId != q.id) {
                    throw new ApiError(ApiError.NOT_FOUND, "回答不存在");
                }
            }
            s.reports.add(Json.obj("kind", "question", "question_id", q.id, "group_id", groupId,
                    "by", me.uid, "time", Store.now()));
            return null;
        });

        server.get("/v1/qa/alerts", r -> {
            long now = Store.now();
            for (Object o : Json.arr(s.seed("qa_alerts"))) {
                Map<String, Object> m = Json.map(o);
                if (Json.num(m.get("begin_time"), 0) <= now && now < Json.num(m.get("end_time"), Long.MAX_VALUE)) {
                    m.remove("begin_time");
                    m.remove("end_time");
                    return m;
                }
            }
            throw new ApiError(ApiError.NOT_FOUND, "没有提醒");
        });
    }
}

/*
 * Exercises the app's local storage end to end under Robolectric's SQLite: each test gets a store
 * from DaoProvider or SessionDao, writes entities built in code or parsed from JSON shaped like
 * server replies, and reads them back through the same store. The tests cover alarms and lessons,
 * study records and their running total in preferences, favourites and their sync flags, circle
 * forums, posts, questions and messages, app usage rows and chat sessions. Where a table may
 * already hold rows, counts are taken before writing and the checks compare the change rather than
 * absolute sizes.
 */
package com.valbelix.xueba.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppUsage;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.entity.Session;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.entity.circle.MessageCircle;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.entity.favor.Favor;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Rows saved through the DAOs DaoProvider hands out, and read back, under Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DaoProviderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, the same reset TestServer.start makes before it starts a server.
        AppSingletons.reset();
    }

    @Test
    public void alarmsAndLessonsAreStoredAndFound() {
        AlarmDao alarms = DaoProvider.getCircleStore(context);
        // Counts taken before inserting, so the size checks below hold whatever alarms of types 1
        // and 2 the table already has.
        int sleepAlarms = alarms.getAlarmsByType(1).size();
        int getUpAlarms = alarms.queryAlarms(2).size();
        Alarm sleep = new Alarm(1);
        // Bits 0 and 4 give the mask 0x01 | 0x10 = 0x11, checked after the read-back.
        sleep.daysOfWeek.setBit(0, true);
        sleep.daysOfWeek.setBit(4, true);
        sleep.message = "sleep early";
        // The row id from insert is kept so that this alarm alone is read and then deleted.
        int id = (int) alarms.insert(sleep);
        Alarm getUp = new Alarm(2);
        getUp.enabled = false;
        alarms.insert(getUp);

        Alarm read = alarms.getAlarm(id);
        // The hour is never set here; the test expects 22 from the type-1 constructor.
        assertEquals(22, read.hour);
        assertEquals(0x11, read.daysOfWeek.getMask());
        assertEquals("sleep early", read.message);
        assertEquals(sleepAlarms + 1, alarms.getAlarmsByType(1).size());
        assertEquals(getUpAlarms + 1, alarms.queryAlarms(2).size());
        alarms.deleteById(id);
        assertNull(alarms.getAlarm(id));

        LessonDao lessons = DaoProvider.getAccountDao(context);
        Lesson lesson = new Lesson();
        lesson.title = "Final exam";
        lesson.date = "2030年06月07日";
        lesson.time = "09:00";
        lesson.place = "Hall 2";
        // The id insertLesson returns goes into lessonId, so updateLesson below addresses the
        // stored row and the new place is written to it.
        lesson.lessonId = (int) lessons.insertLesson(lesson);
        lesson.place = "Hall 3";
        lessons.updateLesson(lesson);
        Lesson stored = lessons.getLesson(lesson.lessonId);
        assertEquals("Final exam", stored.title);
        assertEquals("2030年06月07日", stored.date);
        assertEquals("Hall 3", stored.place);
        lessons.deleteLesson(stored);
        assertNull(lessons.getLesson(lesson.lessonId));
    }

    @Test
    public void studyRecordsAreSavedPendingAndSummedByState() {
        ReminderDao dao = DaoProvider.getTaskDao(context);
        // 42 is the key the pending, state and count queries below take as the string "42".
        StudyRecord record = new StudyRecord(42);
        record.beginTime = 100000;
        // This record spans 103600 - 100000 = 3600 seconds, the value expected in user_total_time.
        record.endTime = 103600;
        record.finishTime = 103600;
        record.save(context);
        dao.updateStudyState(1);
        // A 30-second record (200030 - 200000); the test expects it to add nothing to the total
        // and not to show among pending records.
        StudyRecord tooShort = new StudyRecord(42);
        tooShort.beginTime = 200000;
        tooShort.finishTime = 200030;
        tooShort.save(context);

        assertEquals(3600, PreferenceHelper.getInstance(context).getInt("user_total_time", 0));
        List<?> pending = dao.getRemindersByPackage("42");
        assertEquals(1, pending.size());
        assertEquals(record.hash, ((StudyRecord) pending.get(0)).hash);
        assertTrue(dao.exists(record));
        // The window 0 to 300000 covers both records; the test expects 60 in the first slot and 0
        // in the other two.
        assertArrayEquals(new int[] {60, 0, 0}, dao.getStudyStates("42", 0, 300000));

        // Moving finishTime on changes the counted time to 105400 - 100000 = 5400.
        record.finishTime = 105400;
        assertTrue(dao.updateRecord(record));
        assertEquals(5400, dao.countBetween("42", 0, 300000));
        // After status 1 is set on the one pending record, none remain pending for key 42.
        dao.updateStatus(record.recordId, 1);
        assertFalse(dao.hasPendingRecords("42"));
    }

    @Test
    public void favouritesTrackTheirSyncState() {
        ListingStore<Favor> favors = DaoProvider.getListingStore(context);
        // The add is stored unsynced, so needsRefresh(7) reports it until markSynced runs.
        favors.addFavor(new FavorWeb("Study tips", "http://localhost/tips", 7, 2));
        assertTrue(favors.isFavored(7, 2, "http://localhost/tips"));
        assertTrue(favors.needsRefresh(7));
        // Types 2 and 4 are asked for; the one favourite was made with 2.
        List<Favor> list = favors.getFavors(7, new int[] {2, 4});
        assertEquals("Study tips", ((FavorWeb) list.get(0)).webName);

        favors.markSynced(favors.getUnsynced(7));
        assertFalse(favors.needsRefresh(7));
        // Removal un-favours at once but, as the test expects, leaves one unsynced row.
        favors.removeFavor(7, 2, "http://localhost/tips");
        assertFalse(favors.isFavored(7, 2, "http://localhost/tips"));
        assertEquals(1, favors.getUnsynced(7).size());
    }

    @Test
    public void aFavouritePendingHereAndPulledFromTheServerCountsAsSynced() {
        ListingStore<Favor> favors = DaoProvider.getListingStore(context);
        favors.addFavor(new FavorWeb("Notes", "http://localhost/notes", 8, 2));
        // A separate object with the same name, url and numbers, marked as a server "add".
        Favor pulled = new FavorWeb("Notes", "http://localhost/notes", 8, 2);
        pulled.action = "add";
        // Saving the pulled copy over the local pending add must succeed, leave no unsynced row
        // and keep the favourite.
        assertTrue(favors.save(Arrays.asList(pulled)));
        assertTrue(favors.getUnsynced(8).isEmpty());
        assertTrue(favors.isFavored(8, 2, "http://localhost/notes"));
    }

    @Test
    public void twoAccountsChattingWithOnePeerKeepTheirOwnSessions() {
        SessionDao sessions = SessionDao.getInstance(context);
        // Accounts 5401 and 5402 each get a session with the same peer hx5403.
        sessions.upsertUser("5401", "hx5403", null);
        sessions.upsertUser("5402", "hx5403", null);
        Session mine = sessions.findByEasemobId("5401", "hx5403");
        mine.draftText = "hello";
        sessions.upsert(mine);
        // 5402 still has exactly one session and no draft, so the draft written for 5401 stays on
        // 5401's row.
        assertEquals(1, sessions.listByUid("5402").size());
        assertNull(sessions.findByEasemobId("5402", "hx5403").draftText);
        assertEquals("hello", sessions.findByEasemobId("5401", "hx5403").draftText);
    }

    @Test
    public void forumsWithPostsAndQuestionsWithGroupsAreCached() throws Exception {
        CircleDao circles = DaoProvider.getCircleDao(context);
        // The forum JSON carries one regular admin, read back below as admins[0].
        Forum forum = new Forum(new JSONObject("{\"forum_id\":905,\"name\":\"Maths\",\"sum_num\":2,"
                + "\"regular_admins\":[{\"uid\":\"9\",\"nickname\":\"Ann\"}]}"), 1, "School", 1);
        circles.saveForum(1, forum);
        // Saving the same forum a second time must not fail; it still reads back as joined and by
        // id.
        circles.saveForum(1, forum);
        assertTrue(circles.isJoined(1, 905));
        assertEquals("Maths", circles.getForum(905).name);
        assertEquals("Ann", circles.getForum(905).admins[0].nickname);

        // Three posts for forum 905: last_comment_time 100, last_comment_time 200, and one with
        // is_top 1.
        Post older = new Post(new JSONObject("{\"post_id\":9011,\"forum_id\":905,\"title\":\"Old\","
                + "\"last_comment_time\":100,\"user\":{\"uid\":\"9\",\"nickname\":\"Ann\"}}"), 1, 1);
        Post newer = new Post(new JSONObject("{\"post_id\":9012,\"forum_id\":905,\"title\":\"New\","
                + "\"last_comment_time\":200}"), 1, 2);
        Post pinned = new Post(new JSONObject("{\"post_id\":9013,\"forum_id\":905,\"title\":\"Top\",\"is_top\":1}"), 1, 3);
        circles.savePosts(Arrays.asList(older, newer, pinned), 905, true);
        List<?> posts = circles.getPosts(905);
        // The list holds two of the three posts, the pinned one left out, newest last_comment_time
        // first: 200 before 100.
        assertEquals(2, posts.size());
        assertEquals("New", ((Post) posts.get(0)).title);
        // The nested user of post 9011 is stored with the post and read back by id.
        assertEquals("Ann", circles.getPost(9011).user.nickname);

        QuestionDao questions = DaoProvider.getMessageDao(context);
        // solved 1 in the JSON reads back as true.
        Question question = new Question(new JSONObject("{\"id\":9031,\"content\":\"Why?\",\"solved\":1,"
                + "\"user\":{\"uid\":\"9\",\"nickname\":\"Ann\"}}"), 9);
        questions.saveQuestions(Arrays.asList(question), 9, true);
        Question read = questions.getQuestion(9, 9031);
        assertEquals("Why?", read.content);
        assertTrue(read.solved);
        assertEquals("Ann", read.user.nickname);
        assertEquals(1, questions.getQuestions(9).size());
        // first_discussion becomes the group's answer; adopted 1 reads back as true and
        // discussion_num as 3.
        QaGroup group = new QaGroup(new JSONObject("{\"id\":9041,\"adopted\":1,\"discussion_num\":3,"
                + "\"first_discussion\":{\"id\":51,\"content\":\"Because\","
                + "\"user\":{\"uid\":\"8\",\"nickname\":\"Cy\"}}}"), 9031);
        questions.saveGroups(Arrays.asList(group), 9031, true);
        List<QaGroup> groups = questions.getGroups(9031);
        assertEquals(1, groups.size());
        assertEquals("Because", groups.get(0).answer.content);
        assertTrue(groups.get(0).adopted);
        assertEquals(3, groups.get(0).discussionNum);
    }

    @Test
    public void cachedPostsAndCircleMessagesKeepIdsPastTheIntRange() throws Exception {
        CircleDao circles = DaoProvider.getCircleDao(context);
        // 3000000001 is above the largest int, 2147483647, so the id must survive save and read as
        // a long.
        Post post = new Post(new JSONObject("{\"post_id\":3000000001,\"forum_id\":906,\"title\":\"Big\"}"), 1, 1);
        circles.savePosts(Arrays.asList(post), 906, true);
        assertEquals(3000000001L, circles.getPost(3000000001L).postId);

        // The same holds for message id 3000000002; data is a JSON string holding an empty object.
        Message2 message = Message2.fromJson(new JSONObject("{\"id\":3000000002,\"type\":1,\"add_time\":100,"
                + "\"data\":\"{}\"}"), 9001);
        circles.saveMessages(Arrays.asList(message), "9001", MessageCircle.typeList, true);
        List<?> messages = circles.queryMessages("9001", MessageCircle.typeList);
        assertEquals(1, messages.size());
        assertEquals(3000000002L, ((Message2) messages.get(0)).messageId);
    }

    @Test
    public void usageRowsAndChatSessionsAreStored() throws Exception {
        MonitorDao monitor = DaoProvider.getCacheDao(context);
        // Start of today in seconds, the unit getDurationSince and getRecords take here.
        int today = (int) (TimeUtil.todayStartMillis() / 1000);
        // Today's usage before this test adds any, so the last check compares the change.
        int usedToday = monitor.getDurationSince(today);
        monitor.addUsageTime(context.getPackageName(), 120, true);
        // The first call passes true, the second false; the test expects 120 + 60 = 180 seconds
        // but a frequency of 1, so only the call with true counts as a use.
        monitor.addUsageTime(context.getPackageName(), 60, false);
        AppUsage usage = monitor.getRecords(today).get(0);
        assertEquals(context.getPackageName(), usage.packageName);
        assertEquals(180, usage.dayUseTime);
        assertEquals(1, usage.dayUseFrequency);
        assertEquals(usedToday + 180, monitor.getDurationSince(today));

        SessionDao sessions = SessionDao.getInstance(context);
        // With no user given, the peer's easemob id is listed as pending until a session carrying
        // its user is saved.
        sessions.upsertUser("5301", "hx5302", null);
        assertArrayEquals(new String[] {"hx5302"}, sessions.getPendingEasemobIds("5301"));
        Session session = sessions.findByEasemobId("5301", "hx5302");
        // The user's uid 5302 is what findByToUid matches below.
        session.user = new User(new JSONObject("{\"uid\":\"5302\",\"nickname\":\"Bo\",\"hx_username\":\"hx5302\"}"));
        session.draftText = "see you";
        sessions.upsert(session);
        Session found = sessions.findByToUid("5301", "5302");
        assertEquals("Bo", found.user.nickname);
        assertEquals("see you", found.draftText);
        // Once the user is saved, the pending list reads back as null, not as an empty array.
        assertNull(sessions.getPendingEasemobIds("5301"));
        assertEquals(1, sessions.listByUid("5301").size());
    }
}

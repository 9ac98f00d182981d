/*
 * Writes entities into an Android Parcel, rewinds it and reads them back through their CREATORs,
 * then compares fields one by one. One test puts a user with nested exp, vip, headwear and bubble
 * objects inside a session; another checks that a bare user keeps its nulls; the last round-trips
 * a post and a question sharing one picture.
 */
package com.valbelix.xueba.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.Question;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user, and a chat session holding one, written to a parcel and read back through CREATOR. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableEntityTest {

    @Test
    public void userAndSessionComeBackFromAParcel() throws Exception {
        // Every nested object is filled so that each is written and then checked field by field
        // below.
        User user = new User(new JSONObject("{\"uid\":\"9002\",\"nickname\":\"Bo\",\"sex\":2,\"id\":77,"
                + "\"exp\":{\"level\":3,\"begin\":100,\"end\":200,\"all\":150},"
                + "\"vip\":{\"level\":1,\"expire_time\":1900000000,\"expire_date\":\"2030-03-17\"},"
                + "\"headwear\":{\"pic\":\"http://localhost/hat.png\"},"
                + "\"forum_bubble\":{\"url\":\"http://localhost/b.png\",\"color\":\"#ff0000\"},"
                + "\"is_admin\":true,\"hx_username\":\"hx9002\",\"remark\":\"classmate\",\"register_days\":12}"));
        Session session = new Session();
        session.user = user;
        session.easemobId = "hx9002";
        session.uid = "9001";
        session.draftText = "see you";

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(session, 0);
        // A marker after the session: reading -7 right after readParcelable shows the session's
        // read took exactly the bytes its write produced.
        parcel.writeInt(-7);
        // Rewinds to the start; without it reading would begin where writing ended.
        parcel.setDataPosition(0);
        Session read = parcel.readParcelable(Session.class.getClassLoader());
        assertEquals(-7, parcel.readInt());
        parcel.recycle();

        assertEquals("hx9002", read.easemobId);
        assertEquals("9001", read.uid);
        assertEquals("see you", read.draftText);
        User back = read.user;
        assertEquals("Bo", back.nickname);
        assertEquals(2, back.sex);
        assertEquals(77, back.userId);
        assertEquals(3, back.exp.level);
        // The JSON key "all" reads back as expAll.
        assertEquals(150, back.exp.expAll);
        assertEquals("2030-03-17", back.vip.expireDate);
        assertEquals("http://localhost/hat.png", back.headwear.picUrl);
        assertEquals("#ff0000", back.forumBubble.color);
        assertTrue(back.admin);
        assertEquals("hx9002", back.hxId);
        assertEquals("classmate", back.remark);
        assertEquals(12, back.registerDays);

        Parcel plain = Parcel.obtain();
        // A user with nothing set; its nested objects and nickname must come back null, not as
        // empty objects or strings.
        new User().writeToParcel(plain, 0);
        plain.setDataPosition(0);
        // Read straight through CREATOR, without the class name writeParcelable adds, to match the
        // bare writeToParcel above.
        User empty = (User) ((Parcelable.Creator) User.CREATOR).createFromParcel(plain);
        plain.recycle();
        assertNull(empty.exp);
        assertNull(empty.vip);
        assertNull(empty.nickname);
    }

    @Test
    public void postAndQuestionWithPicturesComeBackFromAParcel() throws Exception {
        Image pic = new Image();
        pic.url = "http://localhost/desk.jpg";
        Post post = new Post();
        post.postId = 5;
        post.pics = new Image[] { pic };
        Question question = new Question();
        question.content = "why";
        question.pics = new Image[] { pic };

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(post, 0);
        // Written back to back, so they must be read in the same order.
        parcel.writeParcelable(question, 0);
        parcel.setDataPosition(0);
        Post readPost = parcel.readParcelable(Post.class.getClassLoader());
        Question readQuestion = parcel.readParcelable(Question.class.getClassLoader());
        parcel.recycle();

        assertEquals(5, readPost.postId);
        assertEquals("http://localhost/desk.jpg", readPost.pics[0].url);
        assertEquals("why", readQuestion.content);
        assertEquals("http://localhost/desk.jpg", readQuestion.pics[0].url);
    }
}

/*
 * Models a user profile parsed from a server JSON object and written out as JSON, a Parcel or a
 * string in preferences. toJson uses the same keys the constructor reads, so a stored string can
 * rebuild the user, as Session does when it stores and reloads one. The nested exp, vip, headwear
 * and forum bubble objects exist only when the JSON has them. Equality and hashing both use the
 * uid parsed as an integer, and fall back to object identity.
 */
package com.valbelix.xueba.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valbelix.lib.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, Cloneable {

    public String uid;
    public String username;
    public String nickname;
    public int sex;
    /**
     * These defaults hold only for the empty constructor; the JSON constructor overwrites avatar,
     * avatarTiny, type and age.
     */
    public String avatar = "";
    public String avatarTiny = "";
    public int type = -1;
    public String signature;
    public String school;
    public long userId;
    public String cityId;
    public String uniId;
    public int gradeId;
    public String grade;
    public String age = "";
    public Exp exp = null;
    public boolean following;
    public boolean followMe;
    public int followerNum;
    public int friendNum;
    public int studyTime;
    public int postNum;
    public int questionNum;
    public int answerNum;
    public int adoptedNum;
    public int forumNum;
    public int expertLevel;
    public boolean admin;
    public String hxId;
    public String hxPassword;
    public boolean blocking;
    public int photoNum;
    public boolean elite;
    public String eliteDescription = null;
    public String remark;
    public int registerDays;

    /**
     * Like exp, these stay null unless the JSON carries an object under their key; an absent or
     * non-object value leaves them null.
     */
    public Vip vip = null;
    public Headwear headwear = null;
    public Bubble forumBubble = null;

    public User(JSONObject obj) {
        super();
        uid = obj.optString("uid");
        username = obj.optString("uname");
        nickname = obj.optString("nickname");
        sex = obj.optInt("sex");
        // Unlike the other strings, a missing avatar gives null rather than an empty string, which
        // replaces the field's "" default.
        avatar = obj.optString("avatar", null);
        type = obj.optInt("type", -1);
        // city_id and uni_id are set only when the key exists, so otherwise they stay null. toJson
        // then drops them, because org.json removes a key that is put with a null value.
        if (obj.has("city_id"))
            cityId = obj.optString("city_id");
        if (obj.has("uni_id"))
            uniId = obj.optString("uni_id");
        gradeId = obj.optInt("grade_id");
        grade = obj.optString("grade");
        age = obj.optString("age");
        // An empty age and "0" both normalize to "".
        if (TextUtils.isEmpty(age) || age.equals("0"))
            age = "";
        avatarTiny = obj.optString("avatar_tiny");
        signature = obj.optString("signature");
        school = obj.optString("school");

        // userId comes from the numeric id key and is separate from the string uid.
        userId = obj.optLong("id");

        JSONObject expObj = obj.optJSONObject("exp");
        if (expObj != null) {
            exp = new Exp(expObj);
        }

        JSONObject vipObj = obj.optJSONObject("vip");
        if (vipObj != null) {
            vip = new Vip(vipObj);
        }

        JSONObject headwearObj = obj.optJSONObject("headwear");
        if (headwearObj != null) {
            headwear = new Headwear(headwearObj);
        }

        JSONObject forumBubbleObj = obj.optJSONObject("forum_bubble");
        if (forumBubbleObj != null) {
            forumBubble = new Bubble(forumBubbleObj);
        }

        // Missing flags default to false, and missing counts default to 0.
        following = obj.optBoolean("following");
        followMe = obj.optBoolean("follow_me");
        followerNum = obj.optInt("follower_num");
        friendNum = obj.optInt("friend_num");
        studyTime = obj.optInt("study_time");
        postNum = obj.optInt("post_num");
        questionNum = obj.optInt("question_num");
        answerNum = obj.optInt("answer_num");
        adoptedNum = obj.optInt("adopted_num");
        forumNum = obj.optInt("forum_num");
        expertLevel = obj.optInt("expert_level");
        admin = obj.optBoolean("is_admin");
        hxId = obj.optString("hx_username");
        hxPassword = obj.optString("hx_password");
        blocking = obj.optBoolean("blocking");
        // remark falls back to null rather than "" when it is absent.
        remark = obj.optString("remark", null);
        elite = obj.optBoolean("is_elite");
        eliteDescription = obj.optString("elite_description");
        photoNum = obj.optInt("photo_num");
        registerDays = obj.optInt("register_days");
    }

    public User() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reading side must consume these values in exactly this order. Nested objects go
        // through writeParcelable, which also records their class and handles null.
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeInt(sex);
        dest.writeInt(type);
        dest.writeString(avatar);
        dest.writeString(avatarTiny);
        dest.writeString(signature);
        dest.writeString(school);
        dest.writeLong(userId);
        dest.writeString(cityId);
        dest.writeString(uniId);
        dest.writeInt(gradeId);
        dest.writeString(grade);
        dest.writeString(age);
        dest.writeParcelable(exp, 0);
        dest.writeInt(following ? 1 : 0);
        dest.writeInt(followMe ? 1 : 0);
        dest.writeInt(followerNum);
        dest.writeInt(friendNum);
        dest.writeInt(studyTime);
        dest.writeInt(postNum);
        dest.writeInt(questionNum);
        dest.writeInt(answerNum);
        dest.writeInt(adoptedNum);
        dest.writeInt(forumNum);
        dest.writeInt(expertLevel);
        dest.writeInt(admin ? 1 : 0);
        dest.writeString(hxId);
        dest.writeString(hxPassword);
        dest.writeInt(blocking ? 1 : 0);
        dest.writeInt(photoNum);
        dest.writeParcelable(vip, 0);
        dest.writeString(remark);
        dest.writeParcelable(headwear, 0);
        dest.writeInt(elite ? 1 : 0);
        dest.writeString(eliteDescription);
        dest.writeParcelable(forumBubble, 0);
        dest.writeInt(registerDays);
    }

    public static final Parcelable.Creator CREATOR = new UserCreator();

    /**
     * Null nested objects are skipped, and null strings disappear because org.json removes a key
     * put with null, so the constructor's fallbacks apply when the result is read back. A
     * JSONException stops the filling and returns the object built so far.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", uid);
            object.put("uname", username);
            object.put("nickname", nickname);
            object.put("sex", sex);
            object.put("avatar", avatar);
            object.put("avatar_tiny", avatarTiny);
            object.put("type", type);
            object.put("signature", signature);
            object.put("school", school);
            object.put("id", userId);
            object.put("city_id", cityId);
            object.put("uni_id", uniId);
            object.put("grade_id", gradeId);
            object.put("grade", grade);
            object.put("age", age);
            if (exp != null)
                object.put("exp", exp.toJson());
            if (vip != null)
                object.put("vip", vip.toJson());
            object.put("following", following);
            object.put("follow_me", followMe);
            object.put("follower_num", followerNum);
            object.put("friend_num", friendNum);
            object.put("study_time", studyTime);
            object.put("post_num", postNum);
            object.put("question_num", questionNum);
            object.put("answer_num", answerNum);
            object.put("adopted_num", adoptedNum);
            object.put("forum_num", forumNum);
            object.put("expert_level", expertLevel);
            object.put("is_admin", admin);
            object.put("hx_username", hxId);
            object.put("hx_password", hxPassword);
            object.put("blocking", blocking);
            object.put("photo_num", photoNum);
            object.put("remark", remark);
            if (headwear != null)
                object.put("headwear", headwear.toJson());
            object.put("is_elite", elite);
            object.put("elite_description", eliteDescription);
            if (forumBubble != null)
                object.put("forum_bubble", forumBubble.toJson());
            object.put("register_days", registerDays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public int getType() {
        return type;
    }

    /**
     * Sex 1 and 2 map to the male and female labels; any other value, including the JSON default
     * 0, gives an empty string.
     */
    public String getSexLabel() {
        return sex == 1 ? "男" : sex == 2 ? "女" : "";
    }

    /**
     * Overwrites the string stored under "user" in PreferenceHelper with this user's full JSON.
     */
    public void saveLocally(Context context) {
        PreferenceHelper pref = PreferenceHelper.getInstance(context);
        String userString = toJsonString();
        pref.putString("user", userString);
    }

    /**
     * super.clone copies every field shallowly. exp and vip are then replaced with their own
     * copies, while headwear and forumBubble stay shared with the original. Returns null only if
     * cloning throws.
     */
    public User deepCopy() {
        User user = null;
        try {
            user = (User) super.clone();
            if (exp != null)
                user.exp = exp.copy();
            else
                user.exp = null;
            if (vip != null)
                user.vip = vip.copy();
            else
                user.vip = null;
        } catch (CloneNotSupportedException e) {
            System.out.println(e.toString());
        }
        return user;
    }

    /**
     * When the other user has a uid, both uids are parsed as ints, so "007" equals "7". Identity
     * equality is used instead if either uid fails to parse, including a null uid on this side, or
     * if the argument is not a User.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof User) {
            User u = (User) o;
            if (u.uid != null) {
                try {
                    int uid1 = Integer.parseInt(uid);
                    int uid2 = Integer.parseInt(u.uid);
                    return uid1 == uid2;
                } catch (Exception e) {
                    return super.equals(o);
                }
            } else {
                return super.equals(o);
            }
        } else {
            return super.equals(o);
        }
    }

    /**
     * Delegates to deepCopy, so the clone also gets its own exp and vip.
     */
    @Override
    public Object clone() {
        return deepCopy();
    }

    /**
     * Lists most fields; headwear, forumBubble, elite and eliteDescription are left out.
     */
    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", nickname='" + nickname + '\'' +
                ", sex=" + sex +
                ", avatar='" + avatar + '\'' +
                ", avatarTiny='" + avatarTiny + '\'' +
                ", type=" + type +
                ", signature='" + signature + '\'' +
                ", school='" + school + '\'' +
                ", id=" + userId +
                ", cityId='" + cityId + '\'' +
                ", uniId='" + uniId + '\'' +
                ", gradeId=" + gradeId +
                ", grade='" + grade + '\'' +
                ", age='" + age + '\'' +
                ", exp=" + exp +
                ", following=" + following +
                ", followMe=" + followMe +
                ", followerNum=" + followerNum +
                ", friendNum=" + friendNum +
                ", studyTime=" + studyTime +
                ", postNum=" + postNum +
                ", questionNum=" + questionNum +
                ", answerNum=" + answerNum +
                ", adoptedNum=" + adoptedNum +
                ", forumNum=" + forumNum +
                ", expertLevel=" + expertLevel +
                ", isAdmin=" + admin +
                ", hxId='" + hxId + '\'' +
                ", hxPw='" + hxPassword + '\'' +
                ", blocking=" + blocking +
                ", photoNum=" + photoNum +
                ", vip=" + vip +
                ", remark=" + remark +
                ", registerDays=" + registerDays +
                '}';
    }

    /**
     * Kept in step with equals: a numeric uid is its own hash, so "007" and "7" both hash to 7,
     * while an empty or non-numeric uid falls back to identity hashing.
     */
    @Override
    public int hashCode() {
        if (!TextUtils.isEmpty(uid)) {
            try {
                return Integer.parseInt(uid);
            } catch (Exception e) {
                return super.hashCode();
            }
        } else {
            return super.hashCode();
        }
    }
}

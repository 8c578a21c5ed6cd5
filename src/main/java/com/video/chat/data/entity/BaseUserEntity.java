/*
 * Holds a user's basic profile and moves it between JSON, Android Parcels and other instances.
 * initSelf reads either a flat object or one nested under "user". appendSelfKeyValue and
 * toBaseJsonObject write it back with numbers as strings. writeToParcel and the Parcel constructor
 * must keep the same field order. update copies another instance and reports changes, and
 * buildFancied lazily shares one empty instance.
 */
package com.video.chat.data.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.video.chat.module.im.IMConstant;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基础属性
 */
public class BaseUserEntity implements Parcelable, IEntity {
    public static final Creator<BaseUserEntity> CREATOR = new Creator<BaseUserEntity>() {
        @Override
        public BaseUserEntity createFromParcel(Parcel in) {
            return new BaseUserEntity(in);
        }

        @Override
        public BaseUserEntity[] newArray(int size) {
            return new BaseUserEntity[size];
        }
    };
    /**
     * volatile so the double-checked locking in buildFancied publishes a fully constructed object
     * to other threads.
     */
    public static volatile BaseUserEntity mFanciedInstance;
    /**
     * isLogin treats this uid string like an empty one, meaning no logged-in user.
     */
    private final String DEFAULT_USER_ID = "0";
    private int uid;//用户id
    private String nickname;//用户昵称
    private String avatar;//头像
    private int gender;
    private int age;
    private String country;
    private String role;
    private String language;

    /**
     * Runs initSelf(null), which leaves uid, gender and age 0, nickname and avatar empty, and
     * country, role and language null, so assertSelfNonNull is false for the result.
     */
    protected BaseUserEntity() {
        initSelf(null);
    }

    public BaseUserEntity(int uid, String nickname, String avatar, int gender, int age, String country, String role, String language) {
        this.uid = uid;
        this.nickname = nickname;
        this.avatar = avatar;
        this.gender = gender;
        this.age = age;
        this.country = country;
        this.role = role;
        this.language = language;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    protected BaseUserEntity(Parcel in) {
        uid = in.readInt();
        nickname = in.readString();
        avatar = in.readString();
        gender = in.readInt();
        age = in.readInt();
        country = in.readString();
        role = in.readString();
        language = in.readString();
    }

    public BaseUserEntity(String simpleJsonObject) throws JSONException {
        this(new JSONObject(simpleJsonObject));
    }

    public BaseUserEntity(JSONObject jsonObject) {
        initSelf(jsonObject);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static BaseUserEntity buildFancied() {
        if (mFanciedInstance == null) {
            synchronized (BaseUserEntity.class) {
                if (mFanciedInstance == null) {
                    mFanciedInstance = new BaseUserEntity();
                }
            }
        }
        return mFanciedInstance;
    }

    /**
     * Country, language, gender and age are not checked, and the uid test is left to
     * IMConstant.hasValidUserId.
     */
    @Override
    public boolean assertSelfNonNull() {
        return IMConstant.hasValidUserId(uid)
                && nickname != null
                && avatar != null
                && role != null;
    }

    /**
     * This final method only creates the object and delegates to appendSelfKeyValue, so subclasses
     * add keys by overriding that method.
     */
    public final JSONObject toJsonObject() {
        JSONObject downResult = new JSONObject();
        appendSelfKeyValue(downResult);
        return downResult;
    }

    @Override
    public void initSelf(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A "user" key wins over top-level fields: for {"user":{"uid":7}} the result has uid 7
            // and empty strings elsewhere, whatever sits at the top level.
            if (jsonObject.has("user")) {
                JSONObject object = jsonObject.optJSONObject("user");
                if (object != null) {
                    this.uid = object.optInt("uid", 0);
                    this.nickname = object.optString("nickname", "");
                    this.avatar = object.optString("avatar", "");
                    this.gender = object.optInt("gender", 0);
                    this.age = object.optInt("age", 0);
                    this.country = object.optString("country", "");
                    this.role = object.optString("role", "");
                    this.language = object.optString("language", "");
                } else {
                    this.uid = 0;
                    this.nickname = "";
                    this.avatar = "";
                    this.gender = 0;
                    this.age = 0;
                    this.country = "";
                }
            } else {
                // In org.json, optString without a fallback still gives "" for a missing key, so
                // nickname ends up empty rather than null.
                this.uid = jsonObject.optInt("uid");
                this.nickname = jsonObject.optString("nickname");
                this.avatar = jsonObject.optString("avatar", "");
                this.gender = jsonObject.optInt("gender", 0);
                this.age = jsonObject.optInt("age", 0);
                this.country = jsonObject.optString("country", "");
                this.role = jsonObject.optString("role", "");
                this.language = jsonObject.optString("language", "");
            }
        } else {
            // Only nickname and avatar are set, and every other field keeps its current value,
            // which is zero or null on a new instance.
            this.nickname = "";
            this.avatar = "";
        }
    }

    /**
     * Unlike toJsonObject, subclasses cannot add keys here. A null country, role or language goes
     * through String.valueOf and is written as the text "null" instead of "".
     */
    public final JSONObject toBaseJsonObject() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid", String.valueOf(this.uid));
            jsonData.put("nickname", this.nickname == null ? "" : this.nickname);
            jsonData.put("avatar", this.avatar == null ? "" : this.avatar);
            jsonData.put("gender", String.valueOf(this.gender));
            jsonData.put("age", String.valueOf(age));
            jsonData.put("country", String.valueOf(this.country));
            jsonData.put("role", String.valueOf(this.role));
            jsonData.put("language", String.valueOf(this.language));
        } catch (JSONException e) {
        }
        return jsonData;
    }

    public String getUidString() {
        return String.valueOf(this.uid);
    }

    public int getUid() {
        return uid;
    }

    /**
     * Replaces a null nickname with "" before returning, so callers never get null. The lock pairs
     * this method with setNickname.
     */
    public synchronized String getNickname() {
        if (this.nickname == null) {
            this.nickname = "";
        }
        return this.nickname;
    }

    public synchronized String getAvatar() {
        if (this.avatar == null) {
            this.avatar = "";
        }
        return this.avatar;
    }

    /**
     * Returns false and leaves uid unchanged for null, non-numeric or out-of-int-range text: "42"
     * sets 42 and returns true, while "4x" returns false.
     */
    public boolean setUid(String member) {
        try {
            this.uid = Integer.parseInt(member);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public synchronized void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public synchronized void setAvatar(String portrait) {
        this.avatar = portrait;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Gender codes are 1 male, 2 female and 0 unknown. Any other value makes all three checks
     * false.
     */
    public boolean isMale() {
        return gender == 1;
    }

    public boolean isFemale() {
        return gender == 2;
    }

    public boolean isUnknownGender() {
        return gender == 0;
    }

    /**
     * Splits on commas without trimming, so "en, fr" gives ["en", " fr"]. Null or empty gives an
     * empty list, and split drops trailing empty pieces, as in "en,fr,".
     */
    public ArrayList<String> getLanguageToList() {
        ArrayList<String> languageList = new ArrayList<>();
        if (!TextUtils.isEmpty(language)) {
            languageList.addAll(Arrays.asList(language.split(",")));
        }
        return languageList;
    }

    protected void appendSelfKeyValue(JSONObject builder) {
        try {
            builder.put("uid", String.valueOf(this.uid));
            builder.put("nickname", this.nickname == null ? "" : this.nickname);
            builder.put("avatar", this.avatar == null ? "" : this.avatar);
            builder.put("gender", String.valueOf(this.gender));
            builder.put("age", String.valueOf(this.age));
            builder.put("country", this.country == null ? "" : this.country);
            builder.put("role", this.role == null ? "" : this.role);
            builder.put("language", this.language == null ? "" : this.language);
        } catch (JSONException e) {
        }
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    // 逐项复制另一对象的属性,返回是否有变化
    public boolean update(BaseUserEntity another) {
        if (another == null) return false;
        boolean haveUpdate = false;
        // Java reads the left operand before the assignment inside the parentheses runs, so each
        // line compares the old value with the new one while copying it. TextUtils.equals counts
        // two nulls as equal. Every field is copied, and one difference, such as uid 5 to 6, makes
        // the result true.
        haveUpdate = this.uid != (this.uid = another.uid) || haveUpdate;
        haveUpdate = !TextUtils.equals(this.nickname, this.nickname = another.nickname) || haveUpdate;
        haveUpdate = !TextUtils.equals(this.avatar, this.avatar = another.avatar) || haveUpdate;
        haveUpdate = this.gender != (this.gender = another.gender) || haveUpdate;
        haveUpdate = this.age != (this.age = another.age) || haveUpdate;
        haveUpdate = !TextUtils.equals(this.country, this.country = another.country) || haveUpdate;
        haveUpdate = !TextUtils.equals(this.role, this.role = another.role) || haveUpdate;
        haveUpdate = !TextUtils.equals(this.language, this.language = another.language) || haveUpdate;
        return haveUpdate;
    }

    /**
     * Compares strings, not numbers: uid 7 matches "7" but not "07". Null, "" or "0" give false,
     * even when uid is 0.
     */
    public boolean isLogin(String currentExpectUid) {
        if (TextUtils.isEmpty(currentExpectUid) || TextUtils.equals(DEFAULT_USER_ID, currentExpectUid)) {
            return false;
        }
        return TextUtils.equals(currentExpectUid, this.getUidString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(uid);
        parcel.writeString(nickname);
        parcel.writeString(avatar);
        parcel.writeInt(gender);
        parcel.writeInt(age);
        parcel.writeString(country);
        parcel.writeString(role);
        parcel.writeString(language);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Keeps app-wide settings in a named preferences file through the inherited SPUtil accessors: a
 * clock offset to the server, request statistics, keyboard height, the chat-translate switch,
 * face-beauty and filter values, per-type account data, and several option lists supplied by the
 * server. Each option list is saved as a JSON string by its setter and parsed lazily by its getter
 * into a cached ArrayList of ConfigInfo. A per-list dirty flag, raised by the setter, tells the
 * getter to reparse once. The clock offset is likewise cached in a volatile field and loaded on
 * first read.
 */
package com.video.chat.tool.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.video.chat.module.config.ConfigInfo;
import com.video.chat.util.helper.SPUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AppExt extends SPUtil {

    /**
     * Package-private: instances come from HelperUtil.App(), which builds a single one and calls
     * initAfterNew on it before handing it out.
     */
    AppExt(Context context, String xmlName) {
        super(context, xmlName);
    }

    /**
     * Preference keys for the face-beauty and color-filter values; each save/get pair in the
     * Video_Chat section shares one of these keys.
     */
    private final static String
            KEY_COMPLEXION = "video_face_beauty_complexion",
            KEY_BEAUTY = "video_face_beauty_beauty",
            KEY_EYE_ENLARGE = "video_face_beauty_eye_enlarge",
            KEY_CHIN = "video_face_beauty_chin",
            KEY_FACE_LIFT = "video_face_beauty_face_lift",
            KEY_FILTER_ID = "video_color_filter_id";

    /**
     * 创建后调用一次
     */
    void initAfterNew() {
    }

    ///////////////////////////////////////////////////////////////////////////
    //Server_time
    ///////////////////////////////////////////////////////////////////////////
    private volatile long mDifferentTimeMillis = Long.MIN_VALUE;

    /**
     * Stores the offset that getServerTimeMillisByLocal adds to the device clock, both in the
     * cached field mDifferentTimeMillis and under "serverDifferenceMillis" in the preferences file
     * named by xmlName. The write is skipped when the value equals the cached one, so repeated
     * calls with the same offset cost nothing. apply() queues the disk write rather than waiting
     * for it. Synchronized with the getter so the cache and the stored value change together.
     */
    public synchronized void setDiffServerTimeMillis(long serverTimeMillis) {
        if (mDifferentTimeMillis != serverTimeMillis) {
            mDifferentTimeMillis = serverTimeMillis;
            SharedPreferences sp = context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("serverDifferenceMillis", serverTimeMillis);
            edit.apply();
        }
    }

    /**
     * Long.MIN_VALUE in the cached field means not yet loaded; the first call reads the stored
     * offset, defaulting to 0 so that server time equals device time until an offset has been
     * saved. Later calls return the cache without touching storage.
     */
    public synchronized long getDiffServerTimeMillis() {
        if (mDifferentTimeMillis == Long.MIN_VALUE) {
            mDifferentTimeMillis = getLValue("serverDifferenceMillis", 0L);
        }
        return mDifferentTimeMillis;
    }

    public long getServerTimeByLocal() {
        // Whole seconds, truncated by integer division: a server time of 5,999 ms gives 5.
        return getServerTimeMillisByLocal() / 1000;
    }

    public long getServerTimeMillisByLocal() {
        // Device clock plus the saved offset: with the device at 1,000,000 ms and an offset of
        // 5,000, the result is 1,005,000 ms. A negative offset puts the result behind the device
        // clock.
        return System.currentTimeMillis() + getDiffServerTimeMillis();
    }

    ///////////////////////////////////////////////////////////////////////////
    //requestStatistician_Loading_count
    ///////////////////////////////////////////////////////////////////////////

    private final static String KEY_REQUEST_TOTAL_COUNT = "request_statistician_total_count";
    /**
     * Total time is read and written as a long, while the two counts are ints; each getter below
     * returns 0 for a key that was never written or has been removed.
     */
    private final static String KEY_REQUEST_TOTAL_TIME = "request_statistician_total_time";
    private final static String KEY_REQUEST_TIMEOUT_COUNT = "request_statistician_timeout_count";

    public int getRequestStatisticianTotalCount() {
        return getIValue(KEY_REQUEST_TOTAL_COUNT, 0);
    }

    public long getRequestStatisticianTotalTime() {
        return getLValue(KEY_REQUEST_TOTAL_TIME, 0L);
    }

    public int getRequestStatisticianTimeoutCount() {
        return getIValue(KEY_REQUEST_TIMEOUT_COUNT, 0);
    }

    public AppExt setRequestStatisticianTimeoutCount() {
        // The no-argument setter removes the key rather than writing 0, so the getter then reports
        // its default of 0. Returning this lets resets be chained, e.g.
        // setRequestStatisticianTotalCount().setRequestStatisticianTotalTime().
        remove(KEY_REQUEST_TIMEOUT_COUNT);
        return this;
    }

    public AppExt setRequestStatisticianTimeoutCount(int cnt) {
        // The stored value is replaced by cnt, not added to, so any accumulation has to start from
        // the getter's current value.
        setValue(KEY_REQUEST_TIMEOUT_COUNT, cnt);
        return this;
    }

    public AppExt setRequestStatisticianTotalCount() {
        remove(KEY_REQUEST_TOTAL_COUNT);
        return this;
    }

    public AppExt setRequestStatisticianTotalCount(int cnt) {
        setValue(KEY_REQUEST_TOTAL_COUNT, cnt);
        return this;
    }

    public AppExt setRequestStatisticianTotalTime() {
        remove(KEY_REQUEST_TOTAL_TIME);
        return this;
    }

    public AppExt setRequestStatisticianTotalTime(long record) {
        setValue(KEY_REQUEST_TOTAL_TIME, record);
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    //Other SoftKeyboard
    ///////////////////////////////////////////////////////////////////////////
    private final static String keyKeyBordHeight = "key_bord_default_height";

    public void setSoftKeyboardHeight(int mKeyBordDefaultHeight) {
        setValue(keyKeyBordHeight, mKeyBordDefaultHeight);
    }

    public int getSoftKeyboardHeight(int defaultHeight) {
        // Returns the caller's defaultHeight until setSoftKeyboardHeight has stored a value.
        return getIValue(keyKeyBordHeight, defaultHeight);
    }
    ///////////////////////////////////////////////////////////////////////////
    //Config
    ///////////////////////////////////////////////////////////////////////////

    private final ArrayList<ConfigInfo> dataCountry = new ArrayList<>();
    /**
     * Each option list pairs a cached ArrayList with a dirty flag. A flag of true means the stored
     * JSON must be parsed on the next get. It starts true so the first get parses, the get clears
     * it, and the matching setter raises it again after saving new JSON. The lists are final and
     * reused, so a getter returns the same instance every time, and changes a caller makes to it
     * show up in later calls.
     */
    private boolean isSetCountry = true;
    private final ArrayList<ConfigInfo> dataGender = new ArrayList<>();
    private boolean isSetGender = true;
    private final ArrayList<ConfigInfo> dataLanguage = new ArrayList<>();
    private boolean isSetLanguage = true;
    private final ArrayList<ConfigInfo> dataFeedback = new ArrayList<>();
    private boolean isSetFeedback = true;
    private final ArrayList<ConfigInfo> dataReportAnchor = new ArrayList<>();
    private boolean isSetReportAnchor = true;
    private final ArrayList<ConfigInfo> dataReportCustomer = new ArrayList<>();
    private boolean isSetReportCustomer = true;
    private final ArrayList<ConfigInfo> dataLogOut = new ArrayList<>();
    private boolean isSetLogOut = true;

    /**
     * 性别
     */
    public ArrayList<ConfigInfo> getGender() {
        // Cache hit: with the flag false the list is returned as is, including when it is empty.
        if (!isSetGender) return dataGender;
        // The flag is cleared before parsing, so an empty or malformed stored value is not retried
        // on each call. If a JSONException occurs mid-array, the list keeps the entries parsed
        // before the failure until setGender saves new JSON.
        isSetGender = false;
        dataGender.clear();
        String gender = getSValue("config_gender", null);
        if (TextUtils.isEmpty(gender)) return dataGender;
        try {
            // Expected shape is an array of single-entry objects, e.g.
            // [{"1":"Male"},{"2":"Female"}], which yields two entries: type "1" with name "Male"
            // and type "2" with name "Female". Only the first key of each object is used, objects
            // with no keys are skipped, and an element that is not an object makes getJSONObject
            // throw.
            JSONArray array = new JSONArray(gender);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();
                    if (keys.hasNext()) {
                        ConfigInfo temp = new ConfigInfo();
                        String key = keys.next();
                        String val = jsonObj.optString(key);
                        temp.setType(key);
                        temp.setName(val);
                        dataGender.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataGender;
    }

    /**
     * 国家
     */
    public ArrayList<ConfigInfo> getCountry() {
        if (!isSetCountry) return dataCountry;
        isSetCountry = false;
        dataCountry.clear();
        String country = getSValue("config_country", null);
        if (TextUtils.isEmpty(country)) return dataCountry;
        try {
            // Country JSON is one object keyed by type, each value an object with "icon" and
            // "name". For example, {"us":{"icon":"a.png","name":"Name"}} gives one entry with type
            // "us", icon "a.png" and name "Name". optString yields "" for a missing field, while a
            // value that is not an object makes getJSONObject throw and ends the loop.
            JSONObject jsonObject = new JSONObject(country);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                ConfigInfo temp = new ConfigInfo();
                String key = keys.next();
                JSONObject jsonObj = jsonObject.getJSONObject(key);
                String val1 = jsonObj.optString("icon");
                String val2 = jsonObj.optString("name");
                temp.setType(key);
                temp.setIcon(val1);
                temp.setName(val2);
                dataCountry.add(temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataCountry;
    }

    /**
     * 获取国家icon
     */
    public String getCountryIcon(String type) {
        // Goes through getCountry, so the first lookup after setCountry triggers a reparse.
        // Returns the icon of the first entry whose type equals the argument, or "" when none
        // matches or the list is empty.
        ArrayList<ConfigInfo> country = getCountry();
        if (country.size() > 0) {
            for (ConfigInfo info : country) {
                if (Objects.equals(info.getType(), type)) {
                    return info.getIcon();
                }
            }
        }
        return "";
    }

    /**
     * 获取国家name
     */
    public String getCountryName(String type) {
        // Same lookup as getCountryIcon but returning the name; "" signals no match.
        ArrayList<ConfigInfo> country = getCountry();
        if (country.size() > 0) {
            for (ConfigInfo info : country) {
                if (Objects.equals(info.getType(), type)) {
                    return info.getName();
                }
            }
        }
        return "";
    }

    /**
     * 存储国家list
     */
    public void setCountry(JSONObject country) {
        // A null argument is ignored: nothing is stored and the cached list is kept. Otherwise the
        // flag makes the next getCountry reparse the new JSON.
        if (country != null) {
            setValue("config_country", country.toString());
            isSetCountry = true;
        }
    }

    /**
     * 存储性别
     */
    public void setGender(JSONArray array) {
        if (array != null) {
            setValue("config_gender", array.toString());
            isSetGender = true;
        }
    }

    /**
     * 获取gender
     */
    public String getGenderValue(String type) {
        // Maps a gender type to its name through getGender; the first match wins when types
        // repeat, and "" is returned when none matches.
        ArrayList<ConfigInfo> gender = getGender();
        if (gender.size() > 0) {
            for (ConfigInfo info : gender) {
                if (Objects.equals(info.getType(), type)) {
                    return info.getName();
                }
            }
        }
        return "";
    }

    /**
     * 获取语言
     */
    public ArrayList<ConfigInfo> getLanguage() {
        // Same cache-and-parse scheme and array-of-single-entry-objects format as getGender, over
        // the "config_language" value.
        if (!isSetLanguage) return dataLanguage;
        isSetLanguage = false;
        dataLanguage.clear();
        String country = getSValue("config_language", null);
        if (TextUtils.isEmpty(country)) return dataLanguage;
        try {
            JSONArray array = new JSONArray(country);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();
                    if (keys.hasNext()) {
                        ConfigInfo temp = new ConfigInfo();
                        String key = keys.next();
                        String val = jsonObj.optString(key);
                        temp.setType(key);
                        temp.setName(val);
                        dataLanguage.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataLanguage;
    }

    /**
     * 存储语言
     */
    public void setLanguage(JSONArray array) {
        if (array != null) {
            setValue("config_language", array.toString());
            isSetLanguage = true;
        }
    }

    /**
     * get Feedback
     */
    public ArrayList<ConfigInfo> getFeedback() {
        // Same scheme as getGender over "config_feedback".
        if (!isSetFeedback) return dataFeedback;
        isSetFeedback = false;
        dataFeedback.clear();
        String country = getSValue("config_feedback", null);
        if (TextUtils.isEmpty(country)) return dataFeedback;
        try {
            JSONArray array = new JSONArray(country);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();
                    if (keys.hasNext()) {
                        ConfigInfo temp = new ConfigInfo();
                        String key = keys.next();
                        String val = jsonObj.optString(key);
                        temp.setType(key);
                        temp.setName(val);
                        dataFeedback.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataFeedback;
    }

    /**
     * 存储Feedback
     */
    public void setFeedback(JSONArray array) {
        if (array != null) {
            setValue("config_feedback", array.toString());
            isSetFeedback = true;
        }
    }

    /**
     * get report anchor
     */
    public ArrayList<ConfigInfo> getReportAnchor() {
        // Same scheme over "config_report_anchor"; setReportAnchor marks it for reparse.
        if (!isSetReportAnchor) return dataReportAnchor;
        isSetReportAnchor = false;
        dataReportAnchor.clear();
        String country = getSValue("config_report_anchor", null);
        if (TextUtils.isEmpty(country)) return dataReportAnchor;
        try {
            JSONArray array = new JSONArray(country);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();
                    if (keys.hasNext()) {
                        ConfigInfo temp = new ConfigInfo();
                        String key = keys.next();
                        String val = jsonObj.optString(key);
                        temp.setType(key);
                        temp.setName(val);
                        dataReportAnchor.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataReportAnchor;
    }

    /**
     * 存储report anchor
     */
    public void setReportAnchor(JSONArray array) {
        if (array != null) {
            setValue("config_report_anchor", array.toString());
            isSetReportAnchor = true;
        }
    }

    /**
     * get report customer
     */
    public ArrayList<ConfigInfo> getReportCustomer() {
        // Same scheme over "config_report_customer"; setReportCustomer marks it for reparse.
        if (!isSetReportCustomer) return dataReportCustomer;
        isSetReportCustomer = false;
        dataReportCustomer.clear();
        String country = getSValue("config_report_customer", null);
        if (TextUtils.isEmpty(country)) return dataReportCustomer;
        try {
            JSONArray array = new JSONArray(country);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();
                    if (keys.hasNext()) {
                        ConfigInfo temp = new ConfigInfo();
                        String key = keys.next();
                        String val = jsonObj.optString(key);
                        temp.setType(key);
                        temp.setName(val);
                        dataReportCustomer.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataReportCustomer;
    }

    /**
     * 存储report customer
     */
    public void setReportCustomer(JSONArray array) {
        if (array != null) {
            setValue("config_report_customer", array.toString());
            isSetReportCustomer = true;
        }
    }

    /**
     * get logout
     */
    public ArrayList<ConfigInfo> getLogOut() {
        // Same scheme over "config_logout"; setLogOut marks it for reparse.
        if (!isSetLogOut) return dataLogOut;
        isSetLogOut = false;
        dataLogOut.clear();
        String country = getSValue("config_logout", null);
        if (TextUtils.isEmpty(country)) return dataLogOut;
        try {
            JSONArray array = new JSONArray(country);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    Iterator<String> keys = jsonObj.keys();
                    if (keys.hasNext()) {
                        ConfigInfo temp = new ConfigInfo();
                        String key = keys.next();
                        String val = jsonObj.optString(key);
                        temp.setType(key);
                        temp.setName(val);
                        dataLogOut.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataLogOut;
    }

    /**
     * 存储logout
     */
    public void setLogOut(JSONArray array) {
        if (array != null) {
            setValue("config_logout", array.toString());
            isSetLogOut = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //Chat
    ///////////////////////////////////////////////////////////////////////////

    public boolean isShowChatTranslate() {
        // Stored as an int flag: only 1 reads as on, so a missing key (default 0) or any other
        // value reads as off.
        return getIValue("show_private_chat_translate", 0) == 1;
    }

    public void setShowChatTranslate(boolean open) {
        setValue("show_private_chat_translate", open ? 1 : 0);
    }

    ///////////////////////////////////////////////////////////////////////////
    //Video_Chat
    ///////////////////////////////////////////////////////////////////////////

    public void saveFaceBeautyComplexion(int value) {
        // Each face-beauty getter returns the caller's def until the matching save has stored a
        // value; values are stored as given, with no range check.
        setValue(KEY_COMPLEXION, value);
    }

    public int getFaceBeautyComplexion(int def) {
        return getIValue(KEY_COMPLEXION, def);
    }

    public void saveFaceBeautyBeauty(int value) {
        setValue(KEY_BEAUTY, value);
    }

    public int getFaceBeautyBeauty(int def) {
        return getIValue(KEY_BEAUTY, def);
    }

    public void saveFaceBeautyEyeEnlarge(int value) {
        setValue(KEY_EYE_ENLARGE, value);
    }

    public int getFaceBeautyEyeEnlarge(int def) {
        return getIValue(KEY_EYE_ENLARGE, def);
    }

    public void saveFaceBeautyChin(int value) {
        setValue(KEY_CHIN, value);
    }

    public int getFaceBeautyChin(int def) {
        return getIValue(KEY_CHIN, def);
    }

    public void saveFaceBeautyFaceLift(int value) {
        setValue(KEY_FACE_LIFT, value);
    }

    public int getFaceBeautyFaceLift(int def) {
        return getIValue(KEY_FACE_LIFT, def);
    }

    public void saveColorFilterId(int value) {
        setValue(KEY_FILTER_ID, value);
    }

    public int getColorFilterId(int def) {
        return getIValue(KEY_FILTER_ID, def);
    }


    ///////////////////////////////////////////////////////////////////////////
    //Account
    ///////////////////////////////////////////////////////////////////////////

    public void saveUserAccount(String account, int type) {
        // One account per login type: the int becomes part of the key, so type 2 is stored under
        // "user_account_of_2" and different types never overwrite each other.
        setValue("user_account_of_" + type, account);
    }

    public String getUserAccount(int type) {
        // Returns "" when no account was saved for that type.
        return getSValue("user_account_of_" + type, "");
    }

    public void saveUserPassword(String pwd, int type) {
        setValue("user_password_of_" + type, pwd);
    }

    public String getUserPassword(int type) {
        return getSValue("user_password_of_" + type, "");
    }

}

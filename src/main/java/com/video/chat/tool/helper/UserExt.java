/*
 * Stores the signed-in user's profile, balances and flags through the inherited SPUtil accessors,
 * one preference key per value. Most getters take the value to return when their key is absent;
 * the rest have a fixed default of 0, false or "". Only the push token has extra logic: clearing
 * it removes the key, and hasPushToken compares the argument against what is stored.
 */
package com.video.chat.tool.helper;

import android.content.Context;
import android.text.TextUtils;

import com.video.chat.util.helper.SPUtil;

@SuppressWarnings("unused")
public final class UserExt extends SPUtil {

    /**
     * Package-private: HelperUtil.User() builds the single instance and calls initAfterNew on it.
     */
    UserExt(Context context, String xmlName) {
        super(context, xmlName);
    }

    /**
     * 创建后调用一次
     */
    final void initAfterNew() {
        // Just do nothing.
    }

    public void setToken(final String token) {
        setValue("token", token);
    }

    /**
     * def is returned when no token has been stored.
     */
    public String getToken(String def) {
        return getSValue("token", def);
    }

    public void setUserId(String userId) {
        setValue("user_id", userId);
    }

    public String getUserId(final String def) {
        return getSValue("user_id", def);
    }

    public void setNickname(String nickname) {
        setValue("nickname", nickname);
    }

    public String getNickname(String def) {
        return getSValue("nickname", def);
    }

    public void setAvatar(String avatar) {
        setValue("avatar", avatar);
    }

    /**
     * The parameter is only the fallback returned when no avatar is stored.
     */
    public String getAvatar(String avatar) {
        return getSValue("avatar", avatar);
    }

    public void setGender(int gender) {
        setValue("gender", gender);
    }

    public int getGender(int def) {
        return getIValue("gender", def);
    }

    public void setAge(int age) {
        setValue("age", age);
    }

    public int getAge(int def) {
        return getIValue("age", def);
    }

    public void setCountry(String country) {
        setValue("country", country);
    }

    public String getCountry(String def) {
        return getSValue("country", def);
    }

    public String getRole(String def) {
        return getSValue("role", def);
    }

    public void setRole(String role) {
        setValue("role", role);
    }

    public String getLanguage(String def) {
        return getSValue("language", def);
    }

    public void setLanguage(String language) {
        setValue("language", language);
    }

    public void setPushToken(String pushToken) {
        // A null or empty token removes the key instead of storing an empty string, so
        // hasPushToken then returns false for every argument.
        if (TextUtils.isEmpty(pushToken)) {
            remove("token_fcm");
        } else {
            setValue("token_fcm", pushToken);
        }
    }

    public boolean hasPushToken(String pushToken) {
        String value = getSValue("token_fcm", null);
        // True only when a token is stored and equals the argument: with "abc" stored,
        // hasPushToken("abc") is true and hasPushToken(null) is false. With nothing stored, the
        // result is always false.
        return value != null && TextUtils.equals(pushToken, value);
    }

    public void setChatUserId(String chatUserId) {
        setValue("chat_user_id", chatUserId);
    }

    public String getChatUserId() {
        // Returns "" rather than null when no chat user id was saved.
        return getSValue("chat_user_id", "");
    }

    public void setGold(long gold) {
        setValue("gold", gold);
    }

    /**
     * Balances are longs; the argument is the fallback when nothing is stored.
     */
    public long getGold(long gold) {
        return getLValue("gold", gold);
    }

    public void setDiamond(long diamond) {
        setValue("diamond", diamond);
    }

    public long getDiamond(long diamond) {
        return getLValue("diamond", diamond);
    }

    public void setCommission(long commission) {
        setValue("commission", commission);
    }

    public long getCommission(long commission) {
        return getLValue("commission", commission);
    }

    public void setAvailableCommission(long availableCommission) {
        setValue("availableCommission", availableCommission);
    }

    /**
     * Reads the "availableCommission" key written by setAvailableCommission; the argument is only
     * the fallback.
     */
    public long getAvailableCommission(long canUseCommission) {
        return getLValue("availableCommission", canUseCommission);
    }

    public int getAnchorAuditStatus() {
        // Audit status, edit flag, work start time and both message counts default to 0 when
        // unset, and canNotification defaults to false.
        return getIValue("anchorAuditStatus", 0);
    }

    public void setAnchorAuditStatus(int anchorAuditStatus) {
        setValue("anchorAuditStatus", anchorAuditStatus);
    }

    public int getEdit() {
        return getIValue("isEdit", 0);
    }

    public void setEdit(int isEdit) {
        setValue("isEdit", isEdit);
    }

    public long getWorkStartTime() {
        return getLValue("workStartTime", 0L);
    }

    public void setWorkStartTime(long workStartTime) {
        setValue("workStartTime", workStartTime);
    }

    public boolean getCanNotification() {
        return getBValue("canNotification", false);
    }

    public void setCanNotification(boolean canNotification) {
        setValue("canNotification", canNotification);
    }

    public int getFreeMsgNum() {
        return getIValue("freeMsgNum", 0);
    }

    public void setFreeMsgNum(int freeMsgNum) {
        setValue("freeMsgNum", freeMsgNum);
    }

    public int getFreeMsgNumTotal() {
        return getIValue("freeMsgNumTotal", 0);
    }

    public void setFreeMsgNumTotal(int freeMsgNumTotal) {
        setValue("freeMsgNumTotal", freeMsgNumTotal);
    }

}

/*
 * Keeps the signed-in user's profile and balances as a process-wide singleton that caches each
 * value in a field and mirrors it into the HelperUtil.User() store. Getters load from the store
 * lazily while the cached field still holds its empty value, and setters write through only when
 * the value changes. Login results and profile responses are copied in through onLoginSave and
 * onUserInformationSave. Registered listeners hear the login state when they register, after
 * onLoginSave and when clear replaces the instance. clear wipes the token, the IM state and the
 * store, then builds a fresh instance that keeps the same listener queue.
 */
package com.video.chat.data.user;

import android.text.TextUtils;

import com.video.chat.AbsApp;
import com.video.chat.core.network.http.UserToken;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.login.info.LoginInfo;
import com.video.chat.module.user.entity.UserInformationInfo;
import com.video.chat.tool.helper.HelperUtil;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class UserDataManager {
    /**
     * volatile so the double-checked locking in ins() never hands out a partly built instance, and
     * so the replacement made by clear is seen by other threads.
     */
    private static volatile UserDataManager instance;
    /**
     * A thread-safe queue that is handed on to each replacement instance, so registrations survive
     * clear.
     */
    private final LinkedBlockingQueue<UserLoginStatusListener> mLoginStatusListeners;

    private String mCacheOfUserId;
    /**
     * The id that stands for no user: isLogin treats it as logged out, and getUserId passes it to
     * the store as the default.
     */
    private final String DEFAULT_USER_ID = "0";
    private String mCacheOfNickname;
    private String mCacheOfAvatar;
    private int mCacheOfGender;
    private int mCacheOfAge;
    private String mCacheOfCountry;
    private String mCacheOfRole;
    private String mCacheOfLanguage;
    private long mCacheOfGold;
    private long mCacheOfDiamond;
    private long mCacheCommission;
    private long mCacheAvailableCommission;
    private int mFreeMsgNum;//免费消息数
    private int mFreeMsgNumTotal;//免费消息数总数

    public static UserDataManager ins() {
        if (null == instance) {
            synchronized (UserDataManager.class) {
                if (null == instance) {
                    instance = new UserDataManager();
                }
            }
        }
        return instance;
    }

    private UserDataManager() {
        this(null);
    }

    private UserDataManager(LinkedBlockingQueue<UserLoginStatusListener> listeners) {
        mLoginStatusListeners = null == listeners ? new LinkedBlockingQueue<>() : listeners;
        // On first creation the queue is empty, so this matters only after clear, where every
        // retained listener is told the state read after the reset.
        notifyLoginStatusChanged();
    }

    public void addLoginStatusListener(UserLoginStatusListener listener) {
        if (null != listener) {
            mLoginStatusListeners.add(listener);
            // Uses the current singleton rather than this, so a listener added through an old
            // reference after clear still gets the live state; the new listener is told the status
            // at once.
            if (null != instance) {
                instance.notifyLoginStatusChanged(listener);
            }
        }
    }

    public void removeLoginStatusListener(UserLoginStatusListener listener) {
        if (null != listener) {
            mLoginStatusListeners.remove(listener);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 属性
    ///////////////////////////////////////////////////////////////////////////

    public boolean isLogin() {
        // Needs both a valid token and a stored id other than "0".
        return UserToken.valid() && !TextUtils.equals(DEFAULT_USER_ID, getUserId());
    }

    public boolean isLogin(int userId) {
        int uid = getUserIdInt();
        // An id that cannot be parsed counts as 0, so isLogin(0) is true when the stored id is "0"
        // or not numeric.
        return userId == uid;
    }

    public void setUserId(String userId) {
        // null is compared as "0", so setUserId(null) is skipped when the cached id is already
        // "0".
        String temp = userId == null ? DEFAULT_USER_ID : userId;
        if (TextUtils.equals(mCacheOfUserId, temp)) return;
        mCacheOfUserId = userId;
        HelperUtil.User().setUserId(mCacheOfUserId);
    }

    public String getUserId() {
        // A null or empty cache means not loaded, so the id is read from the store again.
        if (TextUtils.isEmpty(mCacheOfUserId)) {
            mCacheOfUserId = HelperUtil.User().getUserId(DEFAULT_USER_ID);
        }
        return mCacheOfUserId;
    }

    public int getUserIdInt() {
        int userId = 0;
        try {
            // Non-numeric text or a value beyond int range throws NumberFormatException, which is
            // swallowed so the result stays 0; for example "abc" gives 0.
            userId = Integer.parseInt(getUserId());
        } catch (NumberFormatException e) {
        }
        return userId;
    }

    public void setNickname(String nickname) {
        if (TextUtils.equals(mCacheOfNickname, nickname)) return;
        mCacheOfNickname = nickname;
        HelperUtil.User().setNickname(nickname);
    }

    public String getNickname() {
        // null marks not loaded; an empty string from the store is cached and not reloaded.
        if (null == mCacheOfNickname) {
            mCacheOfNickname = HelperUtil.User().getNickname("");
        }
        return mCacheOfNickname;
    }

    public void setAvatar(String avatar) {
        if (TextUtils.equals(mCacheOfAvatar, avatar)) return;
        mCacheOfAvatar = avatar;
        HelperUtil.User().setAvatar(avatar);
    }

    public String getAvatar() {
        if (null == mCacheOfAvatar) {
            mCacheOfAvatar = HelperUtil.User().getAvatar("");
        }
        return mCacheOfAvatar;
    }

    public void setGender(int gender) {
        if (mCacheOfGender == gender) return;
        mCacheOfGender = gender;
        HelperUtil.User().setGender(gender);
    }

    public int getGender() {
        // 0 doubles as not loaded, so a stored gender of 0 is read from the store again on every
        // call; age and the numeric balances below follow the same rule.
        if (0 == mCacheOfGender) {
            mCacheOfGender = HelperUtil.User().getGender(0);
        }
        return mCacheOfGender;
    }

    public void setAge(int age) {
        if (mCacheOfAge == age) return;
        mCacheOfAge = age;
        HelperUtil.User().setAge(age);
    }

    public int getAge() {
        if (0 == mCacheOfAge) {
            mCacheOfAge = HelperUtil.User().getAge(0);
        }
        return mCacheOfAge;
    }

    public void setCountry(String country) {
        if (TextUtils.equals(mCacheOfCountry, country)) return;
        mCacheOfCountry = country;
        HelperUtil.User().setCountry(country);
    }

    public String getCountry() {
        if (null == mCacheOfCountry) {
            mCacheOfCountry = HelperUtil.User().getCountry("");
        }
        return mCacheOfCountry;
    }

    public void setRole(String role) {
        if (TextUtils.equals(mCacheOfRole, role)) return;
        mCacheOfRole = role;
        HelperUtil.User().setRole(role);
    }

    public String getRole() {
        if (null == mCacheOfRole) {
            mCacheOfRole = HelperUtil.User().getRole("");
        }
        return mCacheOfRole;
    }

    public void setLanguage(String language) {
        if (TextUtils.equals(mCacheOfLanguage, language)) return;
        mCacheOfLanguage = language;
        HelperUtil.User().setLanguage(language);
    }

    public String getLanguage() {
        if (null == mCacheOfLanguage) {
            mCacheOfLanguage = HelperUtil.User().getLanguage("");
        }
        return mCacheOfLanguage;
    }

    public void setGold(long gold) {
        // Because a cached 0 also means not loaded, a 0 is always written even when the cache
        // already holds 0; otherwise setGold(0) before anything was loaded would leave an older
        // stored balance, such as 50, in place.
        if (mCacheOfGold == gold && 0 != gold) return;
        mCacheOfGold = gold;
        HelperUtil.User().setGold(gold);
    }

    public long getGold() {
        if (0 == mCacheOfGold) {
            mCacheOfGold = HelperUtil.User().getGold(0L);
        }
        return mCacheOfGold;
    }

    public long getDiamond() {
        if (0 == mCacheOfDiamond) {
            mCacheOfDiamond = HelperUtil.User().getDiamond(0L);
        }
        return mCacheOfDiamond;
    }

    public void setDiamond(long diamond) {
        if (mCacheOfDiamond == diamond) return;
        mCacheOfDiamond = diamond;
        HelperUtil.User().setDiamond(diamond);
    }

    public void setCommission(long commission) {
        if (mCacheCommission == commission) return;
        mCacheCommission = commission;
        HelperUtil.User().setCommission(commission);
    }

    public long getCommission() {
        if (0 == mCacheCommission) {
            mCacheCommission = HelperUtil.User().getCommission(0L);
        }
        return mCacheCommission;
    }

    public void setAvailableCommission(long availableCommission) {
        if (mCacheAvailableCommission == availableCommission) return;
        mCacheAvailableCommission = availableCommission;
        HelperUtil.User().setAvailableCommission(availableCommission);
    }

    public long getAvailableCommission() {
        if (0 == mCacheAvailableCommission) {
            mCacheAvailableCommission = HelperUtil.User().getAvailableCommission(0L);
        }
        return mCacheAvailableCommission;
    }

    public void setChatUserId(String userId) {
        // The chat user id is not cached here; each call goes straight to the store.
        HelperUtil.User().setChatUserId(userId);
    }

    public String getChatUserId() {
        return HelperUtil.User().getChatUserId();
    }

    public int getFreeMsgNum() {
        if (mFreeMsgNum == 0) {
            mFreeMsgNum = HelperUtil.User().getFreeMsgNum();
        }
        return mFreeMsgNum;
    }

    public void setFreeMsgNum(int freeMsgNum) {
        // Same zero rule as setGold: a 0 is always written so it can replace a stored count that
        // was never loaded into the cache.
        if (mFreeMsgNum == freeMsgNum && 0 != freeMsgNum) return;
        mFreeMsgNum = freeMsgNum;
        HelperUtil.User().setFreeMsgNum(freeMsgNum);
    }

    public int getFreeMsgNumTotal() {
        if (mFreeMsgNumTotal == 0) {
            mFreeMsgNumTotal = HelperUtil.User().getFreeMsgNumTotal();
        }
        return mFreeMsgNumTotal;
    }

    public void setFreeMsgNumTotal(int freeMsgNumTotal) {
        if (mFreeMsgNumTotal == freeMsgNumTotal && 0 != freeMsgNumTotal) return;
        mFreeMsgNumTotal = freeMsgNumTotal;
        HelperUtil.User().setFreeMsgNumTotal(freeMsgNumTotal);
    }

    public int getAnchorAuditStatus() {
        return HelperUtil.User().getAnchorAuditStatus();
    }

    public boolean isAnchorUnderReview() {
        // Status 1 is reported as under review and 2 as passed; any other value makes both checks
        // false.
        return HelperUtil.User().getAnchorAuditStatus() == 1;
    }

    public boolean isAnchorPass() {
        return HelperUtil.User().getAnchorAuditStatus() == 2;
    }

    public boolean isEdit() {
        return HelperUtil.User().getEdit() == 1;
    }

    public long getWorkStartTime() {
        return HelperUtil.User().getWorkStartTime();
    }

    public void setAnchorAuditStatus(int status) {
        HelperUtil.User().setAnchorAuditStatus(status);
    }


    public void setWorkStartTime(long time) {
        HelperUtil.User().setWorkStartTime(time);
    }

    public boolean isShowNotification() {
        return HelperUtil.User().getCanNotification();
    }

    public void setShowNotification(boolean canNotification) {
        HelperUtil.User().setCanNotification(canNotification);
    }

    public void setEdit(int isEdit) {
        HelperUtil.User().setEdit(isEdit);
    }


    ///////////////////////////////////////////////////////////////////////////
    // 功能方法
    ///////////////////////////////////////////////////////////////////////////

    /**
     * push token
     */
    public void setPushToken(String token) {
        HelperUtil.User().setPushToken(token);
    }

    /**
     * push token 判断是否和存储的同一个
     */
    public boolean hasPushTokenNew(String tokenNew) {
        return HelperUtil.User().hasPushToken(tokenNew);
    }


    ///////////////////////////////////////////////////////////////////////////
    // 数据转换方法
    ///////////////////////////////////////////////////////////////////////////

    public BaseUserEntity newUserEntity() {
        // Each getter here may load its field from the store, so building the entity also fills
        // the caches.
        return new BaseUserEntity(
                getUserIdInt(),
                getNickname(),
                getAvatar(),
                getGender(),
                getAge(),
                getCountry(),
                getRole(),
                getLanguage()
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // 回调方法
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 登录信息保存
     *
     * @param loginInfo 登录信息
     * @return 提交结果
     */
    public boolean onLoginSave(LoginInfo loginInfo) {
        if (null == loginInfo) return false;

        BaseUserEntity baseUser = loginInfo.getUser();
        // Without a user object the profile fields are left as they were, but gold is still saved
        // below.
        if (null != baseUser) {
            setUserId(baseUser.getUidString());
            setNickname(baseUser.getNickname());
            setAvatar(baseUser.getAvatar());
            setGender(baseUser.getGender());
            setAge(baseUser.getAge());
            setCountry(baseUser.getCountry());
            setRole(baseUser.getRole());
            setLanguage(baseUser.getLanguage());
        }
        setGold(loginInfo.getGold());

        // The forced sync runs before listeners are notified, so a listener reading the store sees
        // the new login; the sync result is what the caller gets back.
        boolean result = syncForcedSave();
        notifyLoginStatusChanged();
        return result;
    }

    /**
     * 用户信息保存
     *
     * @param info 用户信息
     * @return 是否已保存
     */
    public boolean onUserInformationSave(UserInformationInfo info) {
        if (null != info) {
            BaseUserEntity baseUser = info.getUser();
            // Only the signed-in user's own profile is applied; for example data for uid 42 while
            // the stored id is "7" is ignored and false is returned. Unlike onLoginSave this
            // neither forces a sync nor notifies listeners.
            if (null != baseUser && isLogin(baseUser.getUid())) {
                setUserId(baseUser.getUidString());
                setNickname(baseUser.getNickname());
                setAvatar(baseUser.getAvatar());
                setGender(baseUser.getGender());
                setAge(baseUser.getAge());
                setCountry(baseUser.getCountry());
                setRole(baseUser.getRole());
                setLanguage(baseUser.getLanguage());
                setGold(info.getGold());
                setFreeMsgNum(info.getFreeMessage());
                setFreeMsgNumTotal(info.getFreeMessageTotal());
                return true;
            }
        }
        return false;
    }

    private void notifyLoginStatusChanged(UserLoginStatusListener listener) {
        final boolean loginStatus = isLogin();
        final String userId = getUserId();
        if (null != listener) {
            listener.onLoginStatusChanged(loginStatus, userId);
        }
    }

    private void notifyLoginStatusChanged() {
        // Status and id are computed once before the loop so every listener receives the same pair
        // even if one of them changes the state.
        final boolean loginStatus = isLogin();
        final String userId = getUserId();
        Iterator<UserLoginStatusListener> iterator = mLoginStatusListeners.iterator();
        while (iterator.hasNext()) {
            final UserLoginStatusListener listener = iterator.next();
            if (null != listener) {
                listener.onLoginStatusChanged(loginStatus, userId);
            } else {
                iterator.remove();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 偏好设置方法
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 强制同步提交
     *
     * @return 提交结果
     */
    private boolean syncForcedSave() {
        // Returns whatever the store's sync reports; onLoginSave passes it on as its own result.
        return HelperUtil.User().sync();
    }

    /**
     * 状态重置
     */
    public void clear() {
        synchronized (UserDataManager.class) {
            UserToken.reset();
            IMManagerVideo.reset(AbsApp.getContext());
            HelperUtil.User().removeAllWithResult();
            // Building the new instance last means its constructor reads isLogin and getUserId
            // only after the token and store were wiped, and reusing the queue keeps listeners
            // registered; the old object's cached fields are not reset, so only ins() returns the
            // fresh state.
            instance = new UserDataManager(mLoginStatusListeners);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 回调接口方法
    ///////////////////////////////////////////////////////////////////////////

    public interface UserLoginStatusListener {
        /**
         * Receives the same pair that isLogin() and getUserId() give at the moment of the call.
         */
        void onLoginStatusChanged(boolean loginStatus, String userId);
    }
}

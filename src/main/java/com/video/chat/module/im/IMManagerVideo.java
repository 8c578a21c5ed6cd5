/*
 * Wraps the IM SDK as a single shared instance that logs the app's numeric user into IM, routes
 * incoming messages and sends private-chat messages. init or reset builds the instance, and the
 * constructor wires four parts together: a MessageDispenser that is handed to the app listener, a
 * MessageParser that feeds the dispenser, a backstage operator that sends C2C messages back
 * through this class, and the private-chat helper. start and stop attach or detach the parser as
 * the SDK's advanced message listener. autoLogin fetches login config from IMManagerVideoData,
 * initialises the SDK with the returned app id, starts the parser loop and then logs in; duplicate
 * requests wait in a queue until the running login ends. mUserId, isReallyLoggedIn and the
 * connection listener are shared state, guarded by locks on the instance or on the TAG string.
 */
package com.video.chat.module.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.chat.IMManagerVideoExtChat;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.module.im.offline.IMOfflinePushConfigurator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

public class IMManagerVideo {
    /**
     * Also used as a lock object. The backstage send path, release, setConnectionListener and the
     * SDK connection callbacks synchronize on it, which is a separate lock from the synchronized
     * methods that lock the instance.
     */
    private final String TAG = "IMVideoChat";

    private final boolean isDebug = false;

    /**
     *  IMSDK 是否真正已登录成功.
     */
    private volatile boolean isReallyLoggedIn = false;

    /**
     * Replaced wholesale by init and reset, so callers should fetch it through instance() each
     * time instead of caching it.
     */
    private static volatile IMManagerVideo instance;
    /**
     * Kept static so that reset can build a new instance with the listener from the last init, and
     * so that showNotify can reach it.
     */
    private static volatile IListener gListener;
    /**
     * Written under the TAG lock and read by the SDK connection callbacks; release drops it.
     */
    private volatile IConnectionListener mIConnectionListener;

    /**
     * Holds the application context weakly; getContext can return null once it has been collected.
     */
    private final WeakReference<Context> mContext;
    /**
     * release clears this reference, after which onKickedOffline finds no listener to notify.
     */
    private final WeakReference<IListener> mListener;
    private volatile MessageDispenser mMessageQueueDispenser;
    /**
     * release sets this to null. The login path checks it under the TAG lock, so a config fetch
     * that returns after release never reaches SDK login.
     */
    private volatile MessageParser mMessageParser;
    private final IMManagerVideoExtChat mExtPrivateChat;
    private final MessageBackstageOperator mInnerMessageBackstageOperator;
    private final IMManagerVideoData mMManagerVideoData;

    /**
     * Target user id of the current or pending login. 0 means none: release writes 0 and autoLogin
     * rejects ids below 1. Sending, blacklist and kick handling all require a value above 0.
     */
    private volatile int mUserId;

    /**
     * Listeners from requests that overlapped a login already in progress (config error code 5).
     * callbackWaitingLoginListeners answers each of them once when that login finishes.
     */
    private final LinkedBlockingQueue<ILoginListener> mRequestRepeatWaitingLoginListeners = new LinkedBlockingQueue<>();
    /**
     * Set on the background thread after a successful login, so until then updateOfflinePushToken
     * does nothing.
     */
    private IMOfflinePushConfigurator mOfflinePushConfigurator;
    
    /**
     * 初始化 IMManager
     */
    public static void init(Context context, IListener listener) {
        // Unlike reset, this does not log out or release an instance that already exists; it
        // simply replaces it.
        synchronized (IMManagerVideo.class) {
            gListener = listener;
            // Passing the application context makes the weak reference hold the process-wide
            // context rather than the caller's.
            instance = new IMManagerVideo(context.getApplicationContext(), gListener);
            instance.start();
        }
    }

    /**
     * 重置 IMManager
     */
    public static void reset(Context context) {
        synchronized (IMManagerVideo.class) {
            if (instance != null) {
                // logout(true) releases the old instance later, inside the SDK logout callback.
                // The new instance below is therefore created before the old one unbinds its own
                // dispenser.
                instance.logout(true);
            }
            if (gListener != null) {
                // Clears chat notifications before the fresh instance starts.
                gListener.onChatNotifyClear();
            }
            // If init never ran, gListener is null and the constructor's requireNonNull throws.
            instance = new IMManagerVideo(context.getApplicationContext(), gListener);
            instance.start();
        }
    }

    /**
     * 更新离线推送 Token
     */
    public static void updateOfflinePushToken(String newToken) {
        // No-op until a successful login has created the offline push configurator.
        if (instance != null && instance.mOfflinePushConfigurator != null) {
            instance.mOfflinePushConfigurator.updateToken(newToken);
        }
    }


    /**
     * 显示一个消息通知
     */
    public void showNotify(String title, String content, String pushInfo, String avatarUri) {
        // Goes through the static gListener, not the weak mListener, so it still works after
        // release has cleared the latter.
        if (gListener != null) {
            gListener.onShowNotify(title, content, pushInfo, avatarUri);
        }
    }

    /**
     * 登出并停止监听接收消息
     */
    public static void pause() {
        if (instance != null) {
            // logout returns at once, so stop detaches the parser before the SDK confirms the
            // logout. isReallyLoggedIn is cleared only when that logout succeeds.
            instance.logout(false).stop();
        }
    }

    /**
     * 开始监听接收消息
     */
    public static void resume() {
        if (instance != null) {
            // Only re-registers the parser. Its loop, which stop ended, is restarted by startLoop
            // in the login path and not here.
            instance.start();
        }
    }

    /**
     * 获取 IMManager 单例
     */
    public static IMManagerVideo instance() {
        // Null until init has run.
        return instance;
    }

    private IMManagerVideo(Context context, IListener gListener) {
        Objects.requireNonNull(context, "context is null");
        Objects.requireNonNull(gListener, "listener is null");

        mContext = new WeakReference<>(context);
        mListener = new WeakReference<>(gListener);

        // IMManager 数据模块.
        mMManagerVideoData = new IMManagerVideoData();

        // 消息队列派发器.
        mMessageQueueDispenser = new MessageDispenser();
        // Paired with unBindToExtend in release, so the app side can drop its reference to this
        // dispenser.
        gListener.onBindToExtend(mMessageQueueDispenser);

        // 消息队列解析器.
        mMessageParser = MessageParser.newParser(
                context,
                mMessageQueueDispenser,
                new MessageParser.IReceiptReportRule() {
                    // Constant false, so hasReceiptReport always returns true.
                    final boolean isOnline = false;

                    @Override
                    public boolean hasReceiptReport() {
                        return !isOnline;
                    }
                });
        // The dispenser starts here, before start registers the parser that feeds it.
        mMessageQueueDispenser.start();
        mInnerMessageBackstageOperator = new MessageBackstageOperator(new MessageBackstageOperator.IMessageBackstageOperator() {
            @Override
            public boolean onC2CProcess(String targetId, V2TIMMessage message, V2TIMOfflinePushInfo messageOfflinePushInfo, V2TIMValueCallback<V2TIMMessage> listener) {
                if (message != null) {
                    // Messages go out only while a user id is set, checked under the TAG lock that
                    // release also takes. Otherwise false tells the caller the message was not
                    // handed to the SDK.
                    synchronized (TAG) {
                        if (mUserId > 0) {
                            return sendMessageOfChat(targetId, message, messageOfflinePushInfo, listener);
                        }
                    }
                }
                return false;
            }
        });
        // Shares this manager's dispenser and backstage operator, so private-chat sends route back
        // into sendMessageOfChat.
        mExtPrivateChat = new IMManagerVideoExtChat(
                context,
                mMessageQueueDispenser,
                mInnerMessageBackstageOperator,
                gListener.getChatNotifyListener()
        );
    }

    public void start() {
        // Called by init, reset and resume; stop removes the same parser object.
        V2TIMManager.getMessageManager().addAdvancedMsgListener(mMessageParser);
    }

    public void stop() {
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(mMessageParser);
        mMessageParser.stopLoop();
    }

    public MessageDispenser getMessageDispenser() {
        // Returns null after release.
        return mMessageQueueDispenser;
    }

    public IMManagerVideoExtChat getExtChat() {
        return mExtPrivateChat;
    }

    protected final void release() {
        // Tears down in this order: unbind and drop the listener, detach and release the parser,
        // stop the dispenser, release the private chat, drop the connection listener, then release
        // the operator.
        synchronized (TAG) {
            if (mListener != null) {
                IListener listener = mListener.get();
                if (listener != null) {
                    listener.unBindToExtend(mMessageQueueDispenser);
                }
                mListener.clear();
            }
            if (mMessageParser != null) {
                V2TIMManager.getMessageManager().removeAdvancedMsgListener(mMessageParser);
                mMessageParser.release();
                mMessageParser = null;
            }
            if (mMessageQueueDispenser != null) {
                mMessageQueueDispenser.stop();
                mMessageQueueDispenser = null;
            }
            if (mExtPrivateChat != null) {
                mExtPrivateChat.release();
            }
            if (mIConnectionListener != null) {
                mIConnectionListener = null;
            }
            if (mInnerMessageBackstageOperator != null) {
                mInnerMessageBackstageOperator.release();
            }
            // Resetting to 0 makes every mUserId > 0 gate fail afterwards (backstage sends,
            // blacklist checks and sync, kick notification), and isLogin then returns false.
            mUserId = 0;
        }
    }

    private Context getContext() {
        return mContext.get();
    }

    /**
     * 设置网络连接监听器
     * <p>
     * 设置后请记得在合适的时候主动置空, 否则容易一直存在内存里无法回收
     */
    public void setConnectionListener(IConnectionListener l) {
        // Locked on TAG so it cannot change while an SDK connection callback is reading it.
        synchronized (TAG) {
            mIConnectionListener = l;
        }
    }

    /**
     * 获取是否登录状态
     */
    public synchronized boolean isLogin() {
        // True only when the SDK's login user string equals mUserId in decimal and the SDK login
        // success callback has run. Example: mUserId 42 with SDK user "42" after success gives
        // true; after release mUserId is 0, "0" does not match, and the result is false.
        return TextUtils.equals(Integer.toString(mUserId), V2TIMManager.getInstance().getLoginUser())
                && isReallyLoggedIn;
    }

    /**
     * 使用当前用户自动登录 IMManager, 使用默认回调
     */
    public synchronized void autoLogin() {
        // The default listener only initialises the private chat; its public onSuccess and onFail
        // hooks add nothing.
        autoLogin(new ILoginListener(IMManagerVideo.this));
    }

    /**
     * 使用当前用户自动登录 IMManager, 结果通过 listener 回调
     */
    public synchronized void autoLogin(ILoginListener listener) {
        // Nickname and avatar are read through the anonymous listener when the post-login sync
        // thread runs, not at call time.
        UserDataManager ins = UserDataManager.ins();
        autoLogin(ins.getUserIdInt(), listener, new ILoginUserConfigListener() {
            @Override
            public String getUserNickname() {
                return ins.getNickname();
            }

            @Override
            public String getUserPortrait() {
                return ins.getAvatar();
            }
        });
    }

    /**
     * 按指定用户 id 登录.
     */
    private synchronized void autoLogin(final int userId, final ILoginListener listener, final ILoginUserConfigListener nicknamePortraitAutomaticSynListener) {
        // Ids below 1 fail at once, without touching mUserId or the SDK.
        if (userId < 1) {
            if (listener != null) {
                listener.onFail(userId);
            }
            return;
        }
        String curLogoutImAccount = V2TIMManager.getInstance().getLoginUser();
        // Already logged in as this user: the listener succeeds immediately and no config fetch
        // happens.
        if (TextUtils.equals(Integer.toString(userId), curLogoutImAccount) && isReallyLoggedIn) {
            if (listener != null) {
                listener.onSuccess(userId);
            }
            return;
        }

        // 改变目标登录账号配置信息.
        mUserId = userId;
        // Logs out a different SDK account first. That logout is asynchronous and does not release
        // this instance.
        if (!TextUtils.isEmpty(curLogoutImAccount) && !TextUtils.equals(Integer.toString(userId), curLogoutImAccount)) {
            // 如果存在当前已经登录的账号,需要先退出.
            logout(false);
        }
        mMManagerVideoData.getDataOnline(getContext(), userId, new IMManagerVideoData.ILoginConfigListener() {
            @Override
            public void onFail(int nErrCode, int userId) {
                // Code 5 does not fail the listener. It succeeds if this user is already logged
                // in; otherwise it is queued and answered when the running login finishes.
                if (nErrCode == 5) {
                    if (listener != null) {
                        String curIMLoginUserId = V2TIMManager.getInstance().getLoginUser();
                        if (TextUtils.equals(Integer.toString(userId), curIMLoginUserId) && isReallyLoggedIn) {
                            listener.onSuccess(userId);
                        } else {
                            // 等待正在进行的登录结束后再回调.
                            mRequestRepeatWaitingLoginListeners.offer(listener);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onFail(userId);
                    }
                    // Any other error fails this listener and also every queued listener.
                    callbackWaitingLoginListeners(userId, false);
                }
            }

            @Override
            public void onSuccess(int userId, IMManagerVideoData.IMLoginInfo info) {
                if (info == null) {
                    if (listener != null) {
                        listener.onFail(userId);
                    }
                    callbackWaitingLoginListeners(userId, false);
                    return;
                }

                V2TIMSDKConfig config = new V2TIMSDKConfig();
                // Disables SDK logging.
                config.setLogLevel(V2TIMSDKConfig.V2TIM_LOG_NONE);
                // initSDK runs on every successful config fetch, using the app id returned by the
                // server. The SDK listener forwards connection events to mIConnectionListener
                // under the TAG lock.
                V2TIMManager.getInstance().initSDK(getContext(), info.appId, config, new V2TIMSDKListener() {
                    @Override
                    public void onConnecting() {
                        super.onConnecting();
                        synchronized (TAG) {
                            if (mIConnectionListener != null) {
                                mIConnectionListener.onConnectIng();
                            }
                        }
                    }

                    @Override
                    public void onConnectSuccess() {
                        super.onConnectSuccess();
                        synchronized (TAG) {
                            if (mIConnectionListener != null) {
                                mIConnectionListener.onConnected();
                            }
                        }
                    }

                    @Override
                    public void onConnectFailed(int code, String error) {
                        super.onConnectFailed(code, error);
                        synchronized (TAG) {
                            if (mIConnectionListener != null) {
                                mIConnectionListener.onDisconnected(code, error);
                            }
                        }
                    }

                    @Override
                    public void onKickedOffline() {
                        super.onKickedOffline();
                        synchronized (TAG) {
                            IListener m = mListener.get();
                            // The app is told only when a user id is set, but stored user data is
                            // cleared in either case.
                            if (m != null && mUserId > 0) {
                                m.onUserForceOffline();
                            }
                            UserDataManager.ins().clear();
                        }
                    }

                    @Override
                    public void onUserSigExpired() {
                        super.onUserSigExpired();
                    }

                    @Override
                    public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
                        super.onSelfInfoUpdated(info);
                    }
                });

                // Starts the parser loop before the SDK login so messages are handled once login
                // succeeds; skipped entirely if release already ran.
                synchronized (TAG) {
                    if (mMessageParser != null) {
                        mMessageParser.startLoop();
                        login(listener, nicknamePortraitAutomaticSynListener, userId, info);
                    }
                }
            }
        });
    }

    private synchronized void login(final ILoginListener listener, final ILoginUserConfigListener nicknamePortraitAutomaticSynListener, final int userId, IMManagerVideoData.IMLoginInfo info) {
        // Rejects a stale or incomplete login. Example: autoLogin(7) then autoLogin(9) before 7's
        // config returns sets mUserId to 9, so 7's login arrives with 7 != 9 and fails, along with
        // the queued listeners.
        if (userId != mUserId || info == null || TextUtils.isEmpty(info.account) || TextUtils.isEmpty(info.sign)) {
            if (listener != null) {
                listener.onFail(userId);
            }
            callbackWaitingLoginListeners(userId, false);
            return;
        }
        try {
            V2TIMManager.getInstance().login(info.account, info.sign, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    log("im login success:" + Thread.currentThread().getId());

                    // Set before the post-login config and the listener callbacks, so isLogin
                    // already reports true inside them.
                    isReallyLoggedIn = true;

                    // Post-login work runs on its own thread and does not delay the callbacks
                    // below.
                    IMManagerVideo.this.onIMConfigAfterLoginSuccess(userId, info.pushCertificateId, info.pushTopic, nicknamePortraitAutomaticSynListener);

                    if (listener != null) {
                        // The private overload first initialises the private chat with the server
                        // blacklist, then calls the public hook.
                        listener.onSuccess(userId, info);
                    }
                    // 通知等待中的重复登录请求.
                    callbackWaitingLoginListeners(userId, true);
                }

                @Override
                public void onError(int code, String desc) {
                    // Clears the flag so isLogin reports false, then fails this listener and the
                    // queued ones.
                    isReallyLoggedIn = false;
                    log("im login failed. code: " + code + " desc: " + desc);
                    track("Login", code, desc);
                    if (listener != null) {
                        listener.onFail(userId);
                    }
                    callbackWaitingLoginListeners(userId, false);
                }
            });
        } catch (Exception e) {
            // Covers a synchronous throw from the SDK login call; this is handled the same way as
            // onError.
            isReallyLoggedIn = false;
            track("Login", e);
            if (listener != null) {
                listener.onFail(userId);
            }
            callbackWaitingLoginListeners(userId, false);
        }
    }

    /**
     * Answers each queued listener once with the outcome of the login that just finished, then
     * removes it. Queued listeners receive only the public onSuccess(int), not the overload that
     * initialises the private chat.
     */
    private void callbackWaitingLoginListeners(int userId, boolean successful) {
        Iterator<ILoginListener> iterator = mRequestRepeatWaitingLoginListeners.iterator();
        while (iterator.hasNext()) {
            ILoginListener listener = iterator.next();
            if (listener != null) {
                if (successful) {
                    listener.onSuccess(userId);
                } else {
                    listener.onFail(userId);
                }
            }
            iterator.remove();
        }
    }

    /**
     * 在登录成功后, 自动处理的配置操作
     */
    private void onIMConfigAfterLoginSuccess(final int userId, final long buzid, final String appOfflinePushTopic, final ILoginUserConfigListener nicknamePortraitAutomaticSynListener) {
        // Offline push setup and profile sync run on a separate minimum-priority thread after
        // login.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips everything if another login changed the target user after this one
                // succeeded.
                if (userId != mUserId)
                    return;
                // 离线推送.
                Context context = getContext();
                // May return null, in which case offline push is not configured and
                // updateOfflinePushToken stays a no-op.
                mOfflinePushConfigurator = IMOfflinePushConfigurator.getFlavourConfigurator(context);
                if (mOfflinePushConfigurator != null) {
                    mOfflinePushConfigurator.configure(context, userId, buzid, appOfflinePushTopic);
                }

                // 昵称和头像发生变化后自动同步.
                asyncConfigSelfProfile();
            }

            private void asyncConfigSelfProfile() {
                // A null config listener means no profile sync.
                if (nicknamePortraitAutomaticSynListener == null)
                    return;
                try {
                    // 此处自动同步下昵称和头像.
                    ArrayList<String> list = new ArrayList<>();
                    list.add(String.valueOf(mUserId));
                    V2TIMManager.getInstance().getUsersInfo(list, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
                        @Override
                        public void onSuccess(List<V2TIMUserFullInfo> infoList) {
                            // Nothing to compare against when the SDK returns no profile.
                            if (infoList == null || infoList.size() == 0) {
                                return;
                            }
                            V2TIMUserFullInfo userInfo = infoList.get(0);
                            String nickname = userInfo.getNickName();
                            String loginNickname = nicknamePortraitAutomaticSynListener.getUserNickname();
                            // Pushes the nickname only when a local one exists and differs from
                            // the SDK's. Example: SDK has "Ann" and local is "Anna", so only the
                            // nickname is sent. Results are ignored.
                            if (loginNickname != null && !TextUtils.equals(nickname, loginNickname)) {
                                V2TIMUserFullInfo sync = new V2TIMUserFullInfo();
                                sync.setNickname(loginNickname);
                                V2TIMManager.getInstance().setSelfInfo(sync, new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError(int code, String desc) {
                                    }
                                });
                            }

                            String portraitMiddle = nicknamePortraitAutomaticSynListener.getUserPortrait();
                            // Pushes the portrait only when it is an http or https URL that
                            // differs from the SDK face URL.
                            if (URLUtil.isNetworkUrl(portraitMiddle) && !TextUtils.equals(userInfo.getFaceUrl(), portraitMiddle)) {
                                V2TIMUserFullInfo sync = new V2TIMUserFullInfo();
                                sync.setFaceUrl(portraitMiddle);
                                V2TIMManager.getInstance().setSelfInfo(sync, new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError(int code, String desc) {
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int code, String desc) {
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

    }

    /**
     * Ignored unless userId is the current target user. An http or https URL is pushed without
     * comparing it to the stored face URL.
     */
    public void syncUserPortrait(final int userId, final String curNewPortraitMiddle) {
        if (userId != mUserId) {
            return;
        }
        if (URLUtil.isNetworkUrl(curNewPortraitMiddle)) {
            V2TIMUserFullInfo v2TIMUserFullInfo = new V2TIMUserFullInfo();
            v2TIMUserFullInfo.setFaceUrl(curNewPortraitMiddle);
            V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    /**
     * Ignored unless userId is the current target user; an empty nickname is not sent.
     */
    public void syncUserNickname(final int userId, final String curNewNickname) {
        if (userId != mUserId) {
            return;
        }
        if (!TextUtils.isEmpty(curNewNickname)) {
            V2TIMUserFullInfo v2TIMUserFullInfo = new V2TIMUserFullInfo();
            v2TIMUserFullInfo.setNickname(curNewNickname);
            V2TIMManager.getInstance().setSelfInfo(v2TIMUserFullInfo, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    /**
     * 登出
     */
    private IMManagerVideo logout(final boolean releaseSelf) {
        // Asynchronous: the flag is cleared only on success, while release runs on either outcome
        // when releaseSelf is set.
        V2TIMManager.getInstance().logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                isReallyLoggedIn = false;

                Log.e(TAG, "im logout succ");
                if (releaseSelf) {
                    release();
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                Log.e(TAG, "im logout failed. code: " + errorCode + " desc: " + errorInfo);
                if (releaseSelf) {
                    release();
                }
            }
        });
        // Returns before the SDK callback fires, which lets pause chain stop straight away.
        return this;
    }

    private void track(String method, int errCode, String errInfo) {
        HashMap<String, String> ext = new HashMap<>(4);
        ext.put("type", method);
        ext.put("code", String.valueOf(errCode));
        ext.put("detail", errInfo == null ? "" : errInfo);
    }

    private void track(String method, Exception exception) {
        HashMap<String, String> ext = new HashMap<>(2);
        ext.put("type", "Login");

    }

    /**
     * 发送聊天信息,提供给 IMManagerVideoExtChat 调用.
     */
    private boolean sendMessageOfChat(String targetUserId, V2TIMMessage message, V2TIMOfflinePushInfo messageOfflinePushInfo, final V2TIMValueCallback<V2TIMMessage> listener) {
        // Sends as a one-to-one message (null group id) at default priority, not limited to online
        // users, with the given offline push info. true means the message was handed to the SDK,
        // not that it was delivered.
        if (!TextUtils.isEmpty(targetUserId) && message != null) {
            V2TIMManager.getMessageManager().sendMessage(message, targetUserId, null, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, false, messageOfflinePushInfo, new V2TIMSendCallback<V2TIMMessage>() {
                @Override
                public void onSuccess(V2TIMMessage message) {
                    if (listener != null) {
                        listener.onSuccess(message);
                    }
                }

                @Override
                public void onError(int code, String desc) {
                    if (listener != null) {
                        listener.onError(code, desc);
                    }
                }

                @Override
                public void onProgress(int progress) {
                }
            });
            return true;
        }
        if (listener != null) {
            // Invalid input is reported synchronously with code 0.
            listener.onError(0, "targetUserId or message is null");
        }
        return false;
    }

    public void removeChat(int userId) {
        synchronized (TAG) {
            if (mUserId > 0) {
            }
        }
    }

    /**
     * 判断指定用户 id 是否存在黑名单当中
     */
    public boolean isInBlacklist(int targetUserId) {
        // Always false while no user id is set.
        return mUserId > 0 && mExtPrivateChat != null && mExtPrivateChat.isInBlacklist(targetUserId);
    }

    public void addBlack(final int targetUserId) {
        // The server call runs first; when it reports back, the local private-chat blacklist is
        // synced if a user id is still set.
        mMManagerVideoData.blackAdd(getContext(), targetUserId, new IMManagerVideoData.IBlackListener() {
            @Override
            public void onBlackSuccess(boolean successful) {
                if (mUserId > 0 && mExtPrivateChat != null) {
                    mExtPrivateChat.callSyncPrivateBlackAdd(targetUserId);
                }
            }
        });
    }

    public void removeBlack(final int targetUserId) {
        // Mirrors addBlack, syncing a removal into the private chat.
        mMManagerVideoData.blackRemove(getContext(), targetUserId, new IMManagerVideoData.IBlackListener() {
            @Override
            public void onBlackSuccess(boolean successful) {
                if (mUserId > 0 && mExtPrivateChat != null) {
                    mExtPrivateChat.callSyncPrivateBlackRemove(targetUserId);
                }
            }
        });
    }

    private void log(String s) {
    }

    /**
     * Subclassed by callers, who override the public onSuccess and onFail hooks. The base onFail
     * initialises the private chat with no blacklist, so an override that does not call super
     * skips that step.
     */
    public static class ILoginListener {
        /**
         * Weak, so a listener waiting in the queue does not keep a replaced manager alive.
         */
        private final WeakReference<IMManagerVideo> mIMManagerVideo;

        protected ILoginListener(IMManagerVideo IMManagerVideo) {
            mIMManagerVideo = new WeakReference<IMManagerVideo>(IMManagerVideo);
        }

        /**
         * Reached only from the SDK login success path, where info is non-null. It passes the
         * server blacklist to the private chat.
         */
        private void onSuccess(int userId, IMManagerVideoData.IMLoginInfo info) {
            // 初始化 PrivateConversationList.
            IMManagerVideo IMManagerVideo = mIMManagerVideo.get();
            if (IMManagerVideo != null) {
                IMManagerVideo.mExtPrivateChat.init(userId, info.blacklists);
            }
            onSuccess(userId);
        }

        /**
         * No-op hook, also called for queued duplicate requests and for the already-logged-in
         * shortcut.
         */
        public void onSuccess(int userId) {
        }

        public void onFail(int userId) {
            // 初始化 PrivateConversationList.
            IMManagerVideo IMManagerVideo = mIMManagerVideo.get();
            if (IMManagerVideo != null) {
                IMManagerVideo.mExtPrivateChat.init(userId, null);
            }

        }
    }

    /**
     * App-side callbacks. The constructor requires a non-null instance, and reset reuses the one
     * from init.
     */
    public interface IListener {
        // 用户在其他设备上已登录, 被强制下线本设备的消息.
        void onUserForceOffline();

        // 与 unBindToExtend 成对出现,来稳定的释放接口.
        void onBindToExtend(MessageDispenser messageDispenser);

        void unBindToExtend(MessageDispenser messageDispenser);

        // 显示通知.
        void onShowNotify(String title, String content, String pushInfo, String avatarUri);

        IMManagerVideoExtChat.INotificationListener getChatNotifyListener();
        // 私信通知.
        void onShowPrivateNotify(BaseUserEntity source, String nickname, PrivateVideoCallStartMessage content);

        // 视频通话提醒。
        void onVideoCallStart(PrivateVideoCallStartMessage content);

        void onChatNotifyClear();
    }

    /**
     * Queried on the post-login sync thread. A null nickname, or a portrait that is not an http or
     * https URL, leaves that profile field untouched.
     */
    interface ILoginUserConfigListener {
        // 返回空时,表示不需要设置.
        String getUserNickname();

        // 返回空时,表示不需要设置.
        String getUserPortrait();
    }

    /**
     * Called from the SDK connection callbacks while the TAG lock is held.
     */
    public interface IConnectionListener {
        void onConnectIng();

        void onConnected();

        void onDisconnected(int code, String desc);
    }
}

// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2), which is not served on Maven Central and is native:
// an in-process message hub. Clients log in per user id; one-to-one messages go to the receiver's
// listeners when it is logged in, or wait for its next login. Callbacks run on the main thread.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class V2TIMManager {
    static final int ERR_NOT_INITIALIZED = 1;
    static final int ERR_NOT_LOGGED_IN = 2;
    static final int ERR_INVALID_PARAMETERS = 3;

    // every logged-in client by user id, and messages kept for users who are not logged in
    private static final Map<String, V2TIMManager> ONLINE = new HashMap<>();
    private static final Map<String, List<V2TIMMessage>> PENDING = new HashMap<>();
    private static final Map<String, V2TIMUserFullInfo> PROFILES = new HashMap<>();
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMOfflinePushManager PUSH_MANAGER = new V2TIMOfflinePushManager();

    final V2TIMMessageManager messageManager = new V2TIMMessageManager(this);
    private volatile V2TIMSDKListener sdkListener;
    private volatile boolean initialized;
    volatile String loginUser;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return INSTANCE.messageManager;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return PUSH_MANAGER;
    }

    /**
     * Test hook: logs userID in on a second client of the hub and returns that client's message
     * manager, to send messages as that user and to hear the messages sent to it.
     */
    public static V2TIMMessageManager loginOtherClient(String userID) {
        V2TIMManager client = new V2TIMManager();
        client.initialized = true;
        client.enter(userID);
        return client.messageManager;
    }

    /**
     * The IM service's server-side send, which the app's API server uses (here the API stand-in): a custom
     * message from sender to receiver, kept until the receiver logs in when it is not.
     */
    public static void sendCustomMessageFromServer(String sender, String receiver, byte[] data) {
        V2TIMMessage message = INSTANCE.messageManager.createCustomMessage(data);
        message.msgID = sender + "-server-" + UUID.randomUUID();
        message.sender = sender;
        message.userID = sender;
        deliver(receiver, message, false);
    }

    /**
     * Ignores context, sdkAppID and config and reports a connection with no network; the Tencent
     * IM SDK connects to its servers.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        sdkListener = listener;
        initialized = true;
        if (listener != null) {
            post(listener::onConnecting);
            post(listener::onConnectSuccess);
        }
        return true;
    }

    /**
     * userSig is only checked for being non-empty; the Tencent IM SDK has its server verify it.
     */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            fail(callback, ERR_NOT_INITIALIZED, "initSDK first");
        } else if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID or userSig is empty");
        } else {
            enter(userID);
            succeed(callback);
        }
    }

    public void logout(V2TIMCallback callback) {
        synchronized (ONLINE) {
            if (loginUser != null) {
                ONLINE.remove(loginUser, this);
                loginUser = null;
            }
        }
        succeed(callback);
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        if (loginUser == null) {
            fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMUserFullInfo> list = new ArrayList<>();
        synchronized (ONLINE) {
            for (String userID : userIDList) {
                list.add(profile(userID));
            }
        }
        post(() -> callback.onSuccess(list));
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        String user = loginUser;
        if (user == null) {
            fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        V2TIMUserFullInfo profile;
        synchronized (ONLINE) {
            profile = profile(user);
            if (info.getNickName() != null) {
                profile.setNickname(info.getNickName());
            }
            if (info.getFaceUrl() != null) {
                profile.setFaceUrl(info.getFaceUrl());
            }
        }
        succeed(callback);
        V2TIMSDKListener listener = sdkListener;
        if (listener != null) {
            post(() -> listener.onSelfInfoUpdated(profile));
        }
    }

    /** Logs this client in as userID; a client already logged in as that user is kicked off. */
    private void enter(String userID) {
        synchronized (ONLINE) {
            if (loginUser != null) {
                ONLINE.remove(loginUser, this);
            }
            V2TIMManager previous = ONLINE.put(userID, this);
            if (previous != null && previous != this) {
                previous.loginUser = null;
                V2TIMSDKListener listener = previous.sdkListener;
                if (listener != null) {
                    post(listener::onKickedOffline);
                }
            }
            loginUser = userID;
            List<V2TIMMessage> waiting = PENDING.remove(userID);
            if (waiting != null) {
                for (V2TIMMessage message : waiting) {
                    messageManager.receive(message);
                }
            }
        }
    }

    private static V2TIMUserFullInfo profile(String userID) {
        V2TIMUserFullInfo profile = PROFILES.get(userID);
        if (profile == null) {
            profile = new V2TIMUserFullInfo();
            PROFILES.put(userID, profile);
        }
        return profile;
    }

    /** Hands a message to the receiver's client, or keeps it until the receiver logs in. */
    static void deliver(String receiver, V2TIMMessage message, boolean onlineUserOnly) {
        synchronized (ONLINE) {
            V2TIMManager client = ONLINE.get(receiver);
            if (client != null) {
                client.messageManager.receive(message);
            } else if (!onlineUserOnly) {
                List<V2TIMMessage> waiting = PENDING.get(receiver);
                if (waiting == null) {
                    waiting = new ArrayList<>();
                    PENDING.put(receiver, waiting);
                }
                waiting.add(message);
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void succeed(V2TIMCallback callback) {
        if (callback != null) {
            post(callback::onSuccess);
        }
    }

    static void fail(V2TIMCallback callback, int code, String desc) {
        if (callback != null) {
            post(() -> callback.onError(code, desc));
        }
    }

    static void fail(V2TIMValueCallback<?> callback, int code, String desc) {
        if (callback != null) {
            post(() -> callback.onError(code, desc));
        }
    }
}

/*
 * Receives IM messages, queues them, and turns their custom JSON elements into AbstractMessage
 * objects on one background thread. onRecvNewMessage offers each message to a bounded queue; the
 * thread started by startLoop takes them in arrival order, skips messages with no sender and
 * messages sent by this account, and parses each one. Valid results go to the listener, and then
 * the conversation is marked as read. isRunning and mInnerThread are shared between the SDK caller
 * and the loop; stopLoop and release end the loop by clearing them.
 */
package com.video.chat.module.im;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMGroupTipsElem;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.video.chat.module.im.message.AbstractMessage;
import com.video.chat.module.im.message.MessageFactory;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.parser.AbsMessageParser;
import com.video.chat.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An inner message parser, parse {@link V2TIMMessage} element to {@link AbstractMessage}
 */
class MessageParser extends AbsMessageParser {

    private final String TAG = "IMVideoChat.Parser";

    /**
     * Bounded to 1000 entries; onRecvNewMessage uses offer, so a message that arrives while the
     * queue is full is dropped instead of blocking the caller.
     */
    private final LinkedBlockingQueue<V2TIMMessage> mMessageQueue;
    private final IMessageParserCallbackListener mListener;
    private final IReceiptReportRule mReceiptReportRule;

    /**
     * The single parser thread. onLoopParser keeps running only while it is this value, so nulling
     * or replacing it retires the old thread.
     */
    private volatile Thread mInnerThread;

    private final String mCharsetNameOnCustomElem = "utf-8";

    /**
     * Starts as true, so messages offered before startLoop are queued and parsed once the thread
     * starts. After stopLoop sets it to false, onRecvNewMessage drops its input.
     */
    private volatile boolean isRunning = true;

    MessageParser(IMessageParserCallbackListener listener, IReceiptReportRule ruleListener) {
        mListener = listener;
        mMessageQueue = new LinkedBlockingQueue<V2TIMMessage>(1000);
        mReceiptReportRule = ruleListener;
    }

    /**
     * Creates a new thread when none exists, when the old one was interrupted, or when the parser
     * was stopped. A call while the loop is already running does nothing. This method and stopLoop
     * are both synchronized, so they never race over mInnerThread.
     */
    synchronized void startLoop() {
        if (mInnerThread == null || mInnerThread.isInterrupted() || !isRunning) {

            isRunning = true;

            // looping for messages which come in order.
            Runnable loopRunnable = new Runnable() {
                @Override
                public void run() {
                    onLoopParser();
                }
            };
            mInnerThread = new Thread(loopRunnable, "videoChat.msgParser");
            mInnerThread.start();
        }
    }

    /**
     * Clearing the flag and the reference makes the loop condition fail. The interrupt wakes a
     * thread blocked in take so that it can see the change.
     */
    synchronized void stopLoop() {
        isRunning = false;
        if (mInnerThread != null) {
            if (!mInnerThread.isInterrupted()) {
                mInnerThread.interrupt();
            }
            mInnerThread = null;
        }
    }

    private void onLoopParser() {
        // Both checks are needed. isRunning handles a plain stop. The identity check makes a
        // thread left over from before a restart end, instead of running beside the new one.
        for (; isRunning && mInnerThread == Thread.currentThread(); ) {
            try {
                // Blocks until a message arrives. An interrupt from stopLoop lands in the catch
                // below.
                V2TIMMessage msg = mMessageQueue.take();
                if (msg == null) {
                    continue;
                }
                // Messages with no sender, and messages this account sent, are skipped. A message
                // built locally can be handed to the listener through onTransferSelfSendMessage.
                if (TextUtils.isEmpty(msg.getSender())) {
                    continue;
                }
                if (msg.isSelf()) {
                    continue;
                }
                // Parsing runs before the read mark. If parsing throws, that message is never
                // marked read, and the loop goes to the back-off pause.
                onParseTIMMessage(msg);
                onReceiptReadMessage(msg);
                continue;
            } catch (InterruptedException e) {
                LogUtil.d(TAG, e);
            } catch (Exception e) {
                LogUtil.d(TAG, e);
            }
            // back off briefly after a failure
            try {
                // The pause keeps a message that throws every time from turning the loop into a
                // busy spin. An interrupt here is swallowed, and isRunning together with this
                // thread still being mInnerThread decides whether the loop goes on.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        LogUtil.i(TAG, "解析.停止");
    }

    protected synchronized void release() {
        this.stopLoop();
        // Clearing after stopLoop discards messages that were not yet parsed, so a later startLoop
        // begins with an empty queue.
        mMessageQueue.clear();
    }

    @Override
    public void onRecvNewMessage(V2TIMMessage msg) {
        super.onRecvNewMessage(msg);
        if (!isRunning) {
            return;
        }
        if (msg == null) {
            return;
        }
        mMessageQueue.offer(msg);
    }

    private boolean hasReceiptReport() {
        return mReceiptReportRule.hasReceiptReport();
    }

    /**
     * For a group tips message, the group named in its tips element is marked read. Every other
     * message marks the C2C conversation with its user ID as read. A success is logged, and any
     * exception thrown here is swallowed so the loop carries on.
     */
    private void onReceiptReadMessage(V2TIMMessage m) {
        if (m == null) {
            return;
        }
        try {
            if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS) {
                V2TIMGroupTipsElem groupTipsElem = m.getGroupTipsElem();
                if (groupTipsElem != null) {
                    // 群组系统消息
                    V2TIMManager.getMessageManager().markGroupMessageAsRead(groupTipsElem.getGroupID(), new V2TIMCallback() {
                        @Override
                        public void onError(int code, String desc) {
                            if (!hasReceiptReport()) {
                            }
                        }

                        @Override
                        public void onSuccess() {
                            LogUtil.e("tag", "markGroupMessageAsRead setReadMessage success");
                        }
                    });
                }
            } else {
                V2TIMManager.getMessageManager().markC2CMessageAsRead(m.getUserID(), new V2TIMCallback() {
                    @Override
                    public void onError(int code, String desc) {
                        if (!hasReceiptReport()) {
                        }
                    }

                    @Override
                    public void onSuccess() {
                        LogUtil.e("tag", "processHistoryMsgs setReadMessage success");
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handles two layouts. In one, a custom element comes first, with an optional image element
     * later in the chain. In the other, an image element comes first and a custom element follows.
     * The custom element's JSON decides the message, and for a PrivateBurnReadMessage the image
     * element's data is stored on it as JSON. Any other element type leaves msg null, so nothing
     * is delivered.
     */
    private void onParseTIMMessage(V2TIMMessage m) {
        if (m == null) {
            return;
        }
        AbstractMessage msg = null;
        if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
            V2TIMCustomElem elem = m.getCustomElem();
            msg = onParseTIMMessageCustomElem(elem, m);


            V2TIMElem next = elem.getNextElem();
            // Walks the element chain to the first image element, ending at null if none follows.
            while (!(next instanceof V2TIMImageElem) && next != null) {
                next = next.getNextElem();
            }
            if (msg instanceof PrivateBurnReadMessage && next != null) {
                V2TIMImageElem image = (V2TIMImageElem) next;
                JSONArray images = PrivateBurnReadMessage.onParseImageElemToList(image);
                //保存图片信息
                ((PrivateBurnReadMessage) msg).setImgExtJson(images.toString());
            }
        } else if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE) {
        V2TIMImageElem imageElem = m.getImageElem();
        V2TIMElem pre = imageElem.getNextElem();
        //查找 到自定义 对象
        while (!(pre instanceof V2TIMCustomElem) && pre != null) {
            pre = pre.getNextElem();
        }
        // If no custom element follows, elem is null, onParseCustomElemToString returns null, and
        // msg stays null.
        V2TIMCustomElem elem = (V2TIMCustomElem) pre;

        msg = onParseTIMMessageCustomElem(elem, m);
        if (msg instanceof PrivateBurnReadMessage) {
            JSONArray images = PrivateBurnReadMessage.onParseImageElemToList(imageElem);
            //保存图片信息
            ((PrivateBurnReadMessage) msg).setImgExtJson(images.toString());
        }
    }
        // Only a message that parsed and reports itself valid reaches the listener.
        if (msg != null && msg.isValid() && mListener != null) {
            mListener.onNewMessage(msg);
        }
    }

    /**
     * Decodes the element's bytes as UTF-8 and returns null for a null element.
     * MessageParserWithLog overrides this to also record the decoded text.
     */
    protected String onParseCustomElemToString(V2TIMCustomElem elem) {
        String jsonData = null;
        if (elem != null) {
            try {
                jsonData = new String(elem.getData(), mCharsetNameOnCustomElem);
            } catch (UnsupportedEncodingException e) {}
        }
        return jsonData;
    }

    /**
     * Turns the custom element's JSON into a message. Empty text, unparsable JSON, an empty object
     * or a missing action all give null. minIMVersion defaults to 0. With CURRENT at 2, a message
     * with minIMVersion 3 goes to privateMessageForOverVersion in either branch, while 0, 1 or 2
     * goes to the normal parser.
     */
    private AbstractMessage onParseTIMMessageCustomElem(V2TIMCustomElem elem, V2TIMMessage timMessage) {
        AbstractMessage msg = null;
        JSONObject json = null;
        String jsonData;
        try {
            jsonData = onParseCustomElemToString(elem);

            if (!TextUtils.isEmpty(jsonData)) {
                json = new JSONObject(jsonData);
            }
        } catch (Exception e) {
            return msg;
        }

        if (json != null && json.length() > 0) {
            // 最低 IMVersion
            int minVersion = json.optInt("minIMVersion", 0);
            // 消息类型
            String action = json.optString("action", null);

            if (TextUtils.isEmpty(action)) {
                return msg;
            }

            // The action is matched by its hash code. Only the action in the first case takes the
            // private branch, which also passes the offline push description (or null). Every
            // other action is parsed as a group message.
            switch (action.hashCode()) {
                case 898042748: { // 私聊消息
                    if (minVersion > Version.CURRENT) {
                        msg = MessageFactory.instance().privateMessageForOverVersion(timMessage.getMsgID(), json, jsonData);
                    } else {
                        V2TIMOfflinePushInfo offlinePushInfo = timMessage.getOfflinePushInfo();
                        msg = parsePrivateMessage(minVersion, action, json, timMessage.getMsgID(), jsonData, offlinePushInfo == null ? null : offlinePushInfo.getDesc());
                    }
                    break;
                }
                default: { // 群消息
                    if (minVersion > Version.CURRENT) {
                        msg = MessageFactory.instance().privateMessageForOverVersion(timMessage.getMsgID(), json, jsonData);
                    } else {
                        msg = parseGroupMessage(minVersion, action, json);
                    }
                    break;
                }
            }
        }
        return msg;
    }

    /**
     * The context is not used. The dispenser acts as the listener, so parsed messages are
     * delivered to it.
     */
    static MessageParser newParser(Context context, MessageDispenser messageQueueDispenser, IReceiptReportRule ruleListener) {
        return new MessageParser(messageQueueDispenser, ruleListener);
    }

    /**
     * Delivers an already-built message straight to the listener on the calling thread, bypassing
     * the queue, the loop thread and the sender checks.
     */
    final void onTransferSelfSendMessage(AbstractMessage msg) {
        if (mListener != null) {
            mListener.onNewMessage(msg);
        }
    }

    interface IReceiptReportRule {
        boolean hasReceiptReport();
    }

    interface IMessageParserCallbackListener {
        void onNewMessage(AbstractMessage msg);
    }
}

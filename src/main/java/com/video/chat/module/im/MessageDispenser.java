/*
 * Collects parsed incoming messages and republishes them as events from a background pool.
 * onNewMessage sorts each message into a private-chat queue or a system queue and submits one task
 * per message. Each task sends at most one event, taking a system message first and otherwise the
 * oldest private one. Messages are accepted only between start() and stop().
 */
package com.video.chat.module.im;

import com.video.chat.module.im.message.AbstractMessage;
import com.video.chat.module.im.message.ChatLeftMinutesNotEnoughMessage;
import com.video.chat.module.im.message.GoldNotEnoughMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateGeneralNotifyMessage;
import com.video.chat.module.im.message.UserForbiddenMessage;
import com.video.chat.module.im.message.WalletChangeMessage;
import com.video.chat.util.LogUtil;
import com.video.chat.util.event.EventObservable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * collect messages, dispatch them as events from a worker thread
 */
public class MessageDispenser extends EventObservable implements MessageParser.IMessageParserCallbackListener {

    /**
     * The task queue is unbounded, so the pool never grows past its single core thread and tasks
     * run one after another; that thread may exit after 30 idle seconds.
     */
    private final ThreadPoolExecutor mExecutor;

    private final LinkedBlockingQueue<PrivateAbstractMessage> mMessageQueueOfPrivate;

    private final LinkedBlockingQueue<AbstractMessage> mMessageQueueOfSys;

    /**
     * False until start(), so messages that arrive earlier are dropped.
     */
    private volatile boolean isRunning;

    /**
     * Event codes passed to notify, each with the message as the only element of the array.
     */
    public interface IEventConstant {

        int EVENT_CHAT = 1024;

        int EVENT_CHAT_LEFT_MINUTES_NOT_ENOUGH = 1025;

        int EVENT_GOLD_NOT_ENOUGH = 1026;

        int EVENT_USER_FORBIDDEN = 1027;

        int EVENT_WALLET_CHANGE = 1028;

        int EVENT_GENERAL_NOTIFY = 1029;

    }

    MessageDispenser() {
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        mExecutor = new ThreadPoolExecutor(1, 10, 30, TimeUnit.SECONDS, queue, r -> {
            final Thread thread = new Thread(r, "IMVideoChat.msgDispenser");
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        });
        mExecutor.allowCoreThreadTimeOut(true);
        mMessageQueueOfPrivate = new LinkedBlockingQueue<>();
        mMessageQueueOfSys = new LinkedBlockingQueue<>();
    }

    protected void start() {
        this.isRunning = true;
    }

    /**
     * Only the system queue is cleared. shutdownNow discards queued tasks and interrupts a running
     * one, and the cleared flag makes any task still running return early.
     */
    protected void stop() {
        this.isRunning = false;
        this.mMessageQueueOfSys.clear();
        mExecutor.shutdown();
        mExecutor.shutdownNow();
    }

    @Override
    public void onNewMessage(AbstractMessage info) {
        if ((info != null) && isRunning) {
            try {
                if (info instanceof PrivateAbstractMessage) {
                    // put on an unbounded queue does not block; the catch is there because put
                    // declares InterruptedException.
                    mMessageQueueOfPrivate.put((PrivateAbstractMessage) info);
                } else {
                    mMessageQueueOfSys.put(info);
                }
                // One task per message keeps the task count equal to the queued messages, even
                // though a task may deliver a different message. If private P1 and then system S1
                // arrive before any task runs, the first task delivers S1 and the second delivers
                // P1.
                mExecutor.execute(new RunnableOnWorker());
            } catch (InterruptedException e) {
                LogUtil.d("MessageDispenser", e);
            }
        }
    }

    @Override
    public int getEventFamily() {
        return 0;
    }

    private class RunnableOnWorker implements Runnable {

        RunnableOnWorker() {
        }

        @Override
        public void run() {
            if (!isRunning) {
                return;
            }
            // system messages go first
            final AbstractMessage sysEvent = mMessageQueueOfSys.poll();
            if (sysEvent != null) {
                if (sysEvent instanceof ChatLeftMinutesNotEnoughMessage) {
                    MessageDispenser.this.notify(IEventConstant.EVENT_CHAT_LEFT_MINUTES_NOT_ENOUGH, new Object[]{sysEvent});
                } else if (sysEvent instanceof GoldNotEnoughMessage) {
                    MessageDispenser.this.notify(IEventConstant.EVENT_GOLD_NOT_ENOUGH, new Object[]{sysEvent});
                } else if (sysEvent instanceof UserForbiddenMessage) {
                    MessageDispenser.this.notify(IEventConstant.EVENT_USER_FORBIDDEN, new Object[]{sysEvent});
                } else if (sysEvent instanceof WalletChangeMessage) {
                    MessageDispenser.this.notify(IEventConstant.EVENT_WALLET_CHANGE, new Object[]{sysEvent});
                } else if (sysEvent instanceof PrivateGeneralNotifyMessage) {
                    MessageDispenser.this.notify(IEventConstant.EVENT_GENERAL_NOTIFY, new Object[]{sysEvent});
                }
                // A system message of any other type is still taken off the queue but produces no
                // event.
                return;
            }
            // Checked again because stop() may have run while the system queue was being polled.
            if (!isRunning) {
                return;
            }
            final PrivateAbstractMessage chatMessage = mMessageQueueOfPrivate.poll();
            if (chatMessage != null) {
                if (isRunning) {
                    MessageDispenser.this.notify(IEventConstant.EVENT_CHAT, new Object[]{chatMessage});
                }
            }
        }

    }
}

package com.video.chat.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.video.chat.broadcast.NotificationClickReceiver;
import com.video.chat.module.push.NotificationHelper;
import com.video.chat.module.push.PushManager;

/**
 * Posts notifications through NotificationHelper; a tap sends the jump data (Base64, see
 * IMPushUtil) to NotificationClickReceiver.
 */
public final class NotifyUtils {

    /**
     * A general notification on the default channel; NotificationHelper shows the content as the
     * ticker.
     */
    public static boolean onShowNotify(Context context, String title, String content, String intentBase64, Bitmap largeIcon, String ticker) {
        if (context == null) return false;
        // All general notifications share request code 0, so tapping an older one carries the jump
        // data of the newest.
        return NotificationHelper.customStyleNotify(PushManager.NotifyChannelType.DEFAULT, context,
                NotificationHelper.NotificationStyle.TITLE_CONTENT_IMAGE,
                buildClickIntent(context, 0, intentBase64), title, content, largeIcon, android.R.drawable.stat_notify_chat);
    }

    /**
     * A chat notification on the chat channel; each sender gets its own click intent.
     */
    public static boolean showPrivateChatNotify(Context context, int uid, String title, String body, String intentBase64) {
        if (context == null) return false;
        // The uid as request code gives each sender its own click intent; a new message from the
        // same sender updates it.
        return NotificationHelper.customStyleNotify(PushManager.NotifyChannelType.CHAT, context,
                NotificationHelper.NotificationStyle.TITLE_CONTENT,
                buildClickIntent(context, uid, intentBase64), title, body, null, android.R.drawable.stat_notify_chat);
    }

    private static PendingIntent buildClickIntent(Context context, int requestCode, String intentBase64) {
        Intent intent = new Intent(context, NotificationClickReceiver.class);
        if (!TextUtils.isEmpty(intentBase64)) {
            intent.setData(Uri.parse(intentBase64));
        }
        // FLAG_UPDATE_CURRENT writes the new jump data into an existing intent with the same
        // request code; FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

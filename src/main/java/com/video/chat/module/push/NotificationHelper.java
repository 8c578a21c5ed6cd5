/*
 * Posts status bar notifications through NotificationManager with NotificationCompat. Each posting
 * method repeats the same steps. It gets the manager, then builds on a
 * PushManager.NotifyChannelType channel on API 26 and later, or with a silent builder without a
 * channel below that. It fills in text, icons and the tap intent, then calls notify and turns any
 * exception into false. Ids come from a shared synchronized counter, except in customIdNotify,
 * where the caller supplies the id. customStyleNotify picks the title and large icon by
 * NotificationStyle bit flags.
 */
package com.video.chat.module.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.video.chat.manager.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class NotificationHelper {
    /**
     * 通知栏样式定义
     */
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    @IntDef({NotificationStyle.HAS_CONTENT
            , NotificationStyle.HAS_TITLE
            , NotificationStyle.HAS_IMAGE
            , NotificationStyle.CONTENT
            , NotificationStyle.TITLE_CONTENT
            , NotificationStyle.CONTENT_IMAGE
            , NotificationStyle.TITLE_CONTENT_IMAGE})
    @interface NotificationStyleRange {
    }

    /**
     * Bit flags combined by OR: title 1, content 2, image 4. So TITLE_CONTENT is 3, CONTENT_IMAGE
     * is 6 and TITLE_CONTENT_IMAGE is 7.
     */
    public interface NotificationStyle {
        int HAS_CONTENT = 1 << 1;
        int HAS_TITLE = 1 << 0;
        int HAS_IMAGE = 1 << 2;

        int CONTENT = HAS_CONTENT;
        int TITLE_CONTENT = HAS_TITLE | HAS_CONTENT;
        int CONTENT_IMAGE = HAS_CONTENT | HAS_IMAGE;
        int TITLE_CONTENT_IMAGE = HAS_TITLE | HAS_CONTENT | HAS_IMAGE;
    }

    /**
     * Next id to hand out, shared by all automatic-id posts so each post gets a new id and does
     * not replace an earlier notification.
     */
    private static int notificationId = 1;

    /**
     * Returns the current value, then increments it, giving 1, 2, 3 and so on. The class lock
     * means two threads never get the same id. Past Integer.MAX_VALUE the value wraps to negative
     * numbers.
     */
    public static synchronized int getNotificationId() {
        return notificationId++;
    }


    /**
     * Posts a notification titled with packageName, showing content as both text and ticker.
     * Returns false when context is null, when the service is not a NotificationManager, or when
     * build or notify throws; returns true once notify returns.
     */
    public static boolean defaultNotify(@PushManager.NotifyChannelType.NotifyChannelTypeDef int channelType,
                                        Context context, String packageName,
                                        String content, PendingIntent pendingIntent,
                                        Bitmap largeIcon, int smallIcon) {
        if (context == null) return false;
        Object notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(notificationManager instanceof NotificationManager)) return false;
        NotificationManager manager = ((NotificationManager) notificationManager);

        NotificationCompat.Builder builder;

        // From API 26 the channel carries the sound, vibration and light settings, so the builder
        // only names the channel. Below that, those settings are switched off on the builder
        // itself.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = PushManager.NotifyChannelType.getChannelId(channelType);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSound(null); // 通知静音
            builder.setVibrate(null);
            builder.setLights(0, 0, 0);
        }

        // Auto-cancel removes the notification when it is tapped; only-alert-once keeps a re-post
        // under the same id from alerting again.
        builder.setContentTitle(packageName)
                .setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent);

        builder.setSmallIcon(smallIcon);

        try {
            manager.notify(getNotificationId(), builder.build());
            return true;
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Same steps, fields and result as defaultNotify.
     */
    public static boolean defaultNotifyLink(@PushManager.NotifyChannelType.NotifyChannelTypeDef int channelType,
                                            Context context, String packageName,
                                            String content, PendingIntent pendingIntent,
                                            Bitmap largeIcon, int smallIcon) {
        if (context == null) return false;
        Object notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(notificationManager instanceof NotificationManager)) return false;
        NotificationManager manager = ((NotificationManager) notificationManager);

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = PushManager.NotifyChannelType.getChannelId(channelType);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSound(null); // 通知静音
            builder.setVibrate(null);
            builder.setLights(0, 0, 0);
        }

        builder.setContentTitle(packageName)
                .setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent);

        builder.setSmallIcon(smallIcon);

        try {
            manager.notify(getNotificationId(), builder.build());
            return true;
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Unlike the other methods, content is always set whatever the HAS_CONTENT bit says. The title
     * and large icon are set only when their style bit is on and the value is usable.
     */
    public static boolean customStyleNotify(@PushManager.NotifyChannelType.NotifyChannelTypeDef int channelType,
                                            Context context, @NotificationStyleRange int style,
                                            PendingIntent pendingIntent,
                                            String title, String content, Bitmap largeIcon, int smallIcon) {
        if (context == null) return false;
        Object notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(notificationManager instanceof NotificationManager)) return false;
        NotificationManager manager = ((NotificationManager) notificationManager);

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = PushManager.NotifyChannelType.getChannelId(channelType);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSound(null); // 通知静音
            builder.setVibrate(null);
            builder.setLights(0, 0, 0);
        }

        builder.setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent);


        // Example: CONTENT_IMAGE is 6, and 6 & 1 is 0, so no title is set even when one is passed.
        // 6 & 4 is 4, so the image is used if the bitmap is non-null and not recycled.
        if ((style & NotificationStyle.HAS_TITLE) == NotificationStyle.HAS_TITLE && title != null)
            builder.setContentTitle(title);
        // A recycled Bitmap can't be drawn, so it is left out rather than handed to the builder.
        if ((style & NotificationStyle.HAS_IMAGE) == NotificationStyle.HAS_IMAGE && largeIcon != null && !largeIcon.isRecycled())
            builder.setLargeIcon(largeIcon);


        try {
            manager.notify(getNotificationId(), builder.build());
            return true;
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * @param channelType  通知渠道类型
     * @param context      上下文
     * @param packageName  包名
     * @param content      通知推送内容
     * @param notifyId     通知 id {@link #getNotificationId()}
     * @param pendingIntent PendingIntent {@link PendingIntent#getActivity(Context, int, Intent, int)}
     * @param largeIcon    Bitmap 大图标
     * @param smallIcon    通知栏小图标
     * @return true 通知推送成功
     */
    public static boolean customIdNotify(@PushManager.NotifyChannelType.NotifyChannelTypeDef int channelType,
                                         Context context, String packageName,
                                         String content, int notifyId,
                                         PendingIntent pendingIntent,
                                         Bitmap largeIcon, int smallIcon) {
        if (context == null) return false;
        Object notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return false;
        NotificationManager manager = ((NotificationManager) notificationManager);

        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = PushManager.NotifyChannelType.getChannelId(channelType);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSound(null); // 通知静音
            builder.setVibrate(null);
            builder.setLights(0, 0, 0);
        }

        builder.setContentTitle(packageName)
                .setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent);

        builder.setSmallIcon(smallIcon);

        try {
            // Uses the caller's id, so posting again with the same notifyId updates that
            // notification instead of adding another.
            manager.notify(notifyId, builder.build());
            return true;
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Sets the accent color of a framework Notification.Builder from the yc_black color resource
     * and returns the same builder for chaining.
     */
    public static Notification.Builder configSmallIcon(Context context, Notification.Builder builder) {
        builder.setColor(ContextCompat.getColor(context, R.color.yc_black));
        return builder;
    }
}

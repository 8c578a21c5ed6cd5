/*
 * Checks whether an intent's extras come from tapping an FCM private-chat notification. Each
 * String extra is Base64-decoded and parsed as JSON, stopping at the first extra that gives an
 * object. The result is true only if that object's "action" is "CHAT_PRIVATE". fcmIntentIntercept
 * forwards intents to FCMOfflineService for routing.
 */
package com.video.chat.module.im.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.video.chat.util.Base64Util;
import com.video.chat.util.JsonUtil;

import org.json.JSONObject;

public final class IMOfflinePushUtil {


    public static boolean fromFcmNotifyClick(Intent intent){
        boolean result = false;
        if(null != intent){
            Bundle bundle = intent.getExtras();
            result = fromFcmNotifyClick(bundle);
        }
        return result;
    }


    public static boolean fromFcmNotifyClick(Bundle bundle){
        boolean result = false;
        if(null != bundle){
            String dataString = null;
            JSONObject data = null;
            // The first String value that decodes to a JSON object wins, in the order of the
            // Bundle's keySet. Values that fail to decode or parse are skipped.
            for (String key : bundle.keySet()) {
                final Object obj = bundle.get(key);
                if(obj instanceof String){
                    dataString = Base64Util.decode((String)obj);
                    if(TextUtils.isEmpty(dataString)){
                        continue;
                    }

                    data = JsonUtil.getJSONObject(dataString);
                    if(null != data){
                        break;
                    }
                }
            }

            if(null != data){
                // A missing "action" gives an empty string, which is not equal to "CHAT_PRIVATE",
                // so the result is false.
                String action = data.optString("action");
                if(null != action){
                    return TextUtils.equals("CHAT_PRIVATE", action);
                }
            }
        }
        return result;
    }

    public static void fcmIntentIntercept(Context context, Intent intent){
        // The boolean result of the intercept is discarded.
        FCMOfflineService.intentIntercept(context, intent);
    }

}

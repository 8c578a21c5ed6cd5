/*
 * Shuts down the SDK's RTC side: uninit destroys the global Agora RtcEngine instance.
 */
package com.video.chat.sdk;

import io.agora.rtc.RtcEngine;

public final class SdkUnintializer {

    public SdkUnintializer() {

    }

    public void uninit() {
        RtcEngine.destroy();
    }

}

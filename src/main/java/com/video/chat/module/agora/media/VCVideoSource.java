package com.video.chat.module.agora.media;

import io.agora.rtc.mediaio.IVideoSource;

/**
 * A video source of the app's own for a call: when one is given to AgoraRtcModule.initRTC, the
 * engine takes its frames from mAgoraVideoSource instead of the camera.
 */
public class VCVideoSource {

    public final IVideoSource mAgoraVideoSource;

    public VCVideoSource(IVideoSource agoraVideoSource) {
        mAgoraVideoSource = agoraVideoSource;
    }
}

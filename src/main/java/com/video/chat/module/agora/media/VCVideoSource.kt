package com.video.chat.module.agora.media

import io.agora.rtc.mediaio.IVideoSource

/**
 * A custom video source for a call; AgoraRtcModule hands [mAgoraVideoSource] to the engine in place
 * of the camera.
 */
class VCVideoSource(val mAgoraVideoSource: IVideoSource)

// Stand-in for the Agora RTC SDK (io.agora.rtc), a camera, renderer and media server that is native: the constants the app passes.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final int AUDIO_PROFILE_DEFAULT = 0;

    public static final int REMOTE_VIDEO_STATE_STARTING = 1;
}

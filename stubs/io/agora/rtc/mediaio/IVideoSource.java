// Stand-in for the Agora RTC SDK (io.agora.rtc.mediaio): a custom video source handed to RtcEngine.setVideoSource
// (the engine stand-in reads no frames from it).
package io.agora.rtc.mediaio;

/**
 * No methods, unlike the real interface.
 */
public interface IVideoSource {
}

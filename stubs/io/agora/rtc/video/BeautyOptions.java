// Stand-in for the Agora RTC SDK (io.agora.rtc.video): beauty filter options (accepted, nothing is filtered).
package io.agora.rtc.video;

/**
 * No fields, unlike the real options.
 */
public class BeautyOptions {
}

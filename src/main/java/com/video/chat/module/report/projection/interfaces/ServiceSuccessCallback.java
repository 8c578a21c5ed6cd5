package com.video.chat.module.report.projection.interfaces;

/**
 * Outcome of MediaProjectionHelper.startService.
 */
public interface ServiceSuccessCallback {

    /** The capture service is running; the screen-capture permission is asked for next. */
    void serviceSuccess();

    /** The capture service could not be started. */
    void serviceFailure();

    /** A projection is already running, so a capture can be taken without asking again. */
    void hasMediaProjectionManager();
}

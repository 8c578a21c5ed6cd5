/*
 * Holds the string tags that say how a call ended. It also holds the integer codes for call
 * direction, along with an annotation that marks values limited to those codes.
 */
package com.video.chat.module.agora

object AgoraRtcConfig {

    val busyCall: String get() = "busyCall"
    val networkError: String get() = "networkError"
    val rejectReceived: String get() = "rejectReceived"
    val cancelChat: String get() = "cancelChat"
    val waitTimeout: String get() = "waitTimeout"
    /**
     * customerStop and anchorStop both return "stopChat", so a comparison against either one also
     * matches the other.
     */
    val customerStop: String get() = "stopChat"
    val anchorStop: String get() = "stopChat"

    interface ChatVideoConfig {

        companion object {

            /**
             * Receive is 0 and call is 1. ChatVideoConfigDef marks fields, parameters and getters
             * expected to hold one of these values.
             */
            const val CHAT_VIDEO_RECEIVE = 0
            const val CHAT_VIDEO_CALL = 1

        }

        @Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
                AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
        /**
         * Runtime retention keeps the annotation visible through reflection.
         */
        @Retention(AnnotationRetention.RUNTIME)
        annotation class ChatVideoConfigDef
    }

}

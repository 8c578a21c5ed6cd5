/*
 * Abstract verifier whose subclasses keep a readable and writable integer of network flags.
 */
package com.video.http.client.security;

/**
 * 影响切换的验证器<br>
 */
public abstract class SwitchVerifier extends SEVerifier {

    public abstract int getNetFlags();

    public abstract void setNetFlags(int flags);
}

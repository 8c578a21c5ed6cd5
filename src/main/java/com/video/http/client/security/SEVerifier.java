package com.video.http.client.security;

/**
 * 一些服务器验证合法性的方式<br>
 */
public abstract class SEVerifier {
}

/*
 * Offers static v, d, i, w and e entry points that all end in the private four-argument log, with
 * a priority from 1 (V) to 5 (E), a tag and a message. Forms without arguments pass defaultMsg,
 * forms without a tag pass null, and the dt forms are debug calls with displayTime set to true.
 */
package com.video.chat.util;

public class LogUtil {

/**
 * Priorities rise with severity, from V=1 through E=5.
 */
public final static int V = 1;

public final static int D = 2;

public final static int I = 3;

public final static int W = 4;

public final static int E = 5;
    /**
     * Shared and mutable: whatever it holds when a no-argument call runs is the message passed on.
     */
    public static String defaultMsg = "";

public static void v() {
    log(V, null, defaultMsg);
}

public static void v(Object objContent) {
    log(V, null, objContent);
}

public static void v(String tag, Object objContent) {
    log(V, tag, objContent);
}

public static void d() {
    log(D, null, defaultMsg);
}

public static void d(Object objContent) {
    log(D, null, objContent);
}

public static void d(String tag, Object objContent) {
    log(D, tag, objContent);
}

public static void dt() {
    log(D, null, defaultMsg, true);
}

public static void dt(Object objContent) {
    log(D, null, objContent, true);
}

public static void dt(String tag, Object objContent) {
    log(D, tag, objContent, true);
}

public static void i() {
    log(I, null, defaultMsg);
}

public static void i(Object objContent) {
    log(I, null, objContent);
}

public static void i(String tag, Object objContent) {
    log(I, tag, objContent);
}

public static void w() {
    log(W, null, defaultMsg);
}

public static void w(Object objContent) {
    log(W, null, objContent);
}

public static void w(String tag, Object objContent) {
    log(W, tag, objContent);
}

public static void e() {
    log(E, null, defaultMsg);
}

public static void e(Object objContent) {
    log(E, null, objContent);
}

public static void e(String tag, Object objContent) {
    log(E, tag, objContent);
}

private static void log(int priority, String tagstr, Object objContent) {
    log(priority, tagstr, objContent, false);
}

private static void log(int priority, String tagstr, Object objContent, boolean displayTime) {


}

public static void error(){

}
}

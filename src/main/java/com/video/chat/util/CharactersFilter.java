/*
 * Classifies single UTF-16 chars by fixed Unicode ranges and replaces Arabic-block characters in a
 * string with asterisks. The only state is the line separator picked at construction, which
 * isLinefeed compares against.
 */
package com.video.chat.util;

import android.view.View;

public class CharactersFilter {
    private final String SYS_LINEFEED;

    public CharactersFilter() {
        this(null);
    }

    CharactersFilter(View view) {
        // Inside a layout editor preview "\n" is used; otherwise the system line.separator,
        // falling back to "\n" when that property is unset.
        if (null != view && view.isInEditMode()) {
            SYS_LINEFEED = "\n";
        } else {
            String linefeed = System.getProperty("line.separator");
            SYS_LINEFEED = null == linefeed ? "\n" : linefeed;
        }
    }

    boolean isLinefeed(String value) {
        return SYS_LINEFEED.equals(value);
    }

    // IOs13 fuck sindhi character
    public static String replaceSindhiFuckIOS13WithAsterisk(String input) {
        String result = null;
        if (null != input) {
            // Each char in U+0600..U+06FF is replaced on its own, so an input with two such chars
            // gets two asterisks and keeps its length.
            String regex = "[\u0600-\u06FF]{1}";
            result = input.replaceAll(regex, "*");
        }
        return result;
    }
    public boolean checkSindhiFuckIOS13(char ch) {
        return ch >= 0x0600 && ch <= 0x06FF;
    }
    public boolean checkEmojiCharacterHigh(char ch) {
        // High (D800-DBFF) and low (DC00-DFFF) surrogates together encode characters above U+FFFF,
        // such as most emoji, so a pair is needed to form one.
        return ch >= 0xD800 && ch <= 0xDBFF;
    }
    public boolean checkEmojiCharacterLow(char ch) {
        return ch >= 0xDC00 && ch <= 0xDFFF;
    }
    boolean isSelectCharacter(char ch) {
        return ch >= 0xFE00 && ch <= 0xFE0F;
    }
    boolean isEnglishCharacter(char ch) {
        return ch <= 0x036F;
    }
    boolean isChineseCharacter(char ch) {
        // Anything above U+036F that is neither a surrogate nor a variation selector (FE00-FE0F)
        // counts here, not only Chinese script.
        return ch > 0x036F && (ch < 0xD800 || ch > 0xDFFF && (ch < 0xFE00 || ch > 0xFE0F));
    }
    public boolean checkLinefeed(char ch) {
        return '\n' == ch || '\r' == ch;
    }
}

/*
 * Converts between text and escaped Unicode: it decodes backslash escapes in a string, encodes one
 * code point as escapes, and splits a string range into code points. The three static methods are
 * independent and keep no state.
 */
package com.video.chat.util;

/**
 * Unicode转换工具
 */
public class UnicodeUtils {
    /**
     * unicode to utf8
     */
    public static String unicodeToUtf8(String theString) {
        // A null input gives an empty string rather than null.
        if (theString == null) {
            return "";
        }
        char aChar;
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len);
        for (int x = 0; x < len; ) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    // Exactly four hex digits are folded into one UTF-16 unit, 4 bits at a time:
                    // the digits 0, 0, 4, 1 give 0, 0, 4, then 4*16+1 = 65, which is appended as
                    // char 65. Any non-hex digit throws IllegalArgumentException.
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    // t, r, n and f become control characters. Any other escaped character, such
                    // as a backslash or a quote, is kept, and only the backslash before it is
                    // dropped.
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    }
                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }

    public static String codePointToUnicode(int codePoint) {
        StringBuilder stringBuilder = new StringBuilder();
        // A supplementary code point becomes two surrogate chars, and each is escaped separately;
        // an invalid code point throws IllegalArgumentException.
        String unicodeStr = new String(new int[]{codePoint}, 0, 1);
        for (int i = 0; i < unicodeStr.length(); i++) {
            char charactar = unicodeStr.charAt(i);
            if (charactar > 255) {
                stringBuilder.append("\\u").append(Integer.toHexString(charactar));
            } else {
                stringBuilder.append("\\")
                        .append(Integer.toHexString(charactar));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 字符串转换为code Point
     *
     * @param str         原始字符串
     * @param start       开始位置
     * @param end         结束位置
     * @return 位置转换后的code point
     */
    public static int[] stringToCodePoints(String str, int start, int end) {
        if (str == null) {
            return null;
        }
        // The array is sized by code points, not chars, over the half-open range from start to
        // end; out-of-range indexes throw IndexOutOfBoundsException.
        int codePoints[] = new int[Character.codePointCount(str, start, end)];
        // The offset advances by one or two chars, depending on the code point just stored, so a
        // surrogate pair fills one slot: an a followed by an emoji over 0..3 gives two entries.
        for (int index = 0, offset = start; offset < end; offset += Character.charCount(codePoints[index]), index++) {
            codePoints[index] = str.codePointAt(offset);
        }
        return codePoints;
    }
}

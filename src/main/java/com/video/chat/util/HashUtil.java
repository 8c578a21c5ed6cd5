package com.video.chat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 摘要工具: results are lower-case hex; text is hashed as UTF-8.
 */
public class HashUtil {

    public String md5String(String text) {
        return hex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns null when the file cannot be read.
     */
    public String md5File(File file) {
        MessageDigest digest = md5();
        try (InputStream in = new FileInputStream(file)) {
            // Reads in 8 KB blocks, so a large file is hashed without being loaded whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // A read error partway through also returns null, never the hash of part of the file.
            return null;
        }
        return hex(digest.digest());
    }

    /**
     * HMAC-SHA256 of data under key.
     */
    public String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every exception, including a NullPointerException from a null key or data, leaves as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02x keeps the leading zero, so each byte takes two characters: 0x0a gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

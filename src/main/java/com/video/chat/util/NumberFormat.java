package com.video.chat.util;

import java.util.Locale;

public class NumberFormat {

    /**
     * Product prices come in cents: 499 gives "4.99".
     */
    public static String formatProductPrice(int amount) {
        // Locale.ENGLISH keeps the dot as the decimal mark in every locale; 5 gives "0.05".
        return String.format(Locale.ENGLISH, "%.2f", amount / 100.0);
    }
}

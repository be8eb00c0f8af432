package com.valvirel.android.kage.util;

import android.text.TextUtils;

/**
 * Escaping of text for markup.
 */
public class StringEscapeUtils {

    private StringEscapeUtils() {
    }

    /**
     * Escapes the characters that are special in HTML, so the text shows as it is. Null gives null.
     */
    public static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}

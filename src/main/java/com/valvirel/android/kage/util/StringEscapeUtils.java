package com.valvirel.android.kage.util;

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
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                builder.append("&amp;");
                break;
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            case '"':
                builder.append("&quot;");
                break;
            case '\'':
                builder.append("&#39;");
                break;
            default:
                builder.append(c);
                break;
            }
        }
        return builder.toString();
    }
}

package com.valvirel.android.kage.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Utilities that work on view trees.
 */
public class AndroidViewUtils {

    private AndroidViewUtils() {
    }

    /**
     * Sets the typeface on every TextView (buttons and edit fields included) in the tree rooted at
     * the given view.
     */
    public static void setTypefacesOnViewTree(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypefacesOnViewTree(group.getChildAt(i), typeface);
            }
        }
    }
}

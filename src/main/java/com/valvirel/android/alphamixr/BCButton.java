/*
 * Lets a view built in code honour the android:onClick attribute from its layout:
 * handleOnClickAttribute reads the attribute and installs a listener that, on each click, looks up
 * a public method of that name taking a View on the context's class and invokes it with the
 * clicked view.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Wires a layout's android:onClick attribute to the public method of that name on the context,
 * taking the clicked view.
 */
public class BCButton {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private BCButton() {
    }

    public static void handleOnClickAttribute(final View view, final Context context, AttributeSet attrs) {
        final String handlerName = attrs.getAttributeValue(ANDROID_NS, "onClick");
        // Without the attribute nothing is installed, so any listener the view already has stays.
        if (handlerName == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The lookup runs on every click, not at setup, so a missing or misnamed
                    // method shows up only on the first click.
                    Method handler = context.getClass().getMethod(handlerName, View.class);
                    handler.invoke(context, v);
                } catch (Exception e) {
                    // Lookup failures and exceptions thrown by the handler itself (which
                    // reflection wraps) are all rethrown unchecked with the handler's name.
                    throw new IllegalStateException("Could not execute method " + handlerName + " of the activity", e);
                }
            }
        });
    }
}

/*
 * Image button that does not react to the Enter key going down, leaving that event for other
 * handlers, and otherwise behaves like BCImageButton.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ImageButtonNonEnter extends BCImageButton {

    public ImageButtonNonEnter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageButtonNonEnter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonNonEnter(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Returning false marks the event unhandled so it keeps propagating instead of
            // activating the button.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}

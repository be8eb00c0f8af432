/*
 * Button showing one letter of the puzzle in upper case. It forwards taps to the GameActivity it
 * was bound to through setLetter, and it sizes its text from its own height. Enter key presses are
 * ignored both going down and up.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class LetterButton extends Button implements View.OnClickListener {

    private Letter letter;
    private GameActivity gameActivity;

    public LetterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // isInEditMode is true inside layout editing tools, where Utils.isGTV cannot be trusted to
        // run, so focusability is set only at real runtime.
        if (!isInEditMode()) {
            setFocusable(Utils.isGTV(context));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    public Letter getLetter() {
        return letter;
    }

    /**
     * Must be called before any click is handled; until then gameActivity is null and onClick
     * would fail.
     */
    void setLetter(GameActivity gameActivity, Letter letter) {
        this.letter = letter;
        this.gameActivity = gameActivity;
        String letterString = String.valueOf(Character.toUpperCase(letter.getLetterChar()));
        setText(letterString);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text takes half the button height in pixels, e.g. h = 80 gives 40 px; padding is cleared
        // so the glyph is not squeezed by the default button insets.
        int textSize = (int) (h * 0.5f);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setPadding(0, 0, 0, 0);
    }

    public void onClick(View view) {
        gameActivity.onLetterSelected(letter);
    }
}

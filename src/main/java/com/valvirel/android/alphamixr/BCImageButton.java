/*
 * ImageButton variant whose constructors that receive XML attributes pass them to
 * BCButton.handleOnClickAttribute. The single-argument constructor has no attributes to pass, so
 * it skips that step.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class BCImageButton extends ImageButton {

	public BCImageButton(Context context) {
		super(context);
	}

	public BCImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		BCButton.handleOnClickAttribute(this, context, attrs);
	}

	public BCImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		BCButton.handleOnClickAttribute(this, context, attrs);
	}

}

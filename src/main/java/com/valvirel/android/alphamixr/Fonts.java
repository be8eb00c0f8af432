/*
 * Holds one lazily created set of typefaces loaded from the app's assets. onConfigChanged picks
 * the default typeface from the current theme setting, while the letter typeface is the same for
 * every theme. Callers must call onConfigChanged again after a theme change, because the instance
 * otherwise keeps the fonts it first loaded.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Manager for fonts
 *
 */
public class Fonts {
	// singleton
	private static Fonts INSTANCE = null;
	
	// the typefaces, which changes based on theme selection
	private Typeface defaultTypeface;
	// don't change based on theme
	private Typeface letterTypeface;
	
	private Fonts(Context context) {
		onConfigChanged(context);
	}

	public static Fonts getInstance(Context context) {
		if (null == INSTANCE) {
			INSTANCE = new Fonts(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Both typefaces are reloaded on every call, and any theme other than the playful one falls
	 * back to the condensed font.
	 */
	public void onConfigChanged(Context context) {
		String theme = Utils.getTheme(context);
		
		// set up default font
		if (Constants.PREF_VALUE_THEME_PLAYFUL.equals(theme)) {
		    defaultTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/FlashDLig.ttf");
		} else {
		    defaultTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/FranklinGothic-MediumCond.ttf");
		}
		
        letterTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/URWBookmanL-DemiBold.ttf");
	}

	public Typeface getDefaultTypeface() {
		return defaultTypeface;
	}
	
	public Typeface getLetterTypeface() {
		return letterTypeface;
	}
}

/*
 * Tests the options dialog and the mute buttons. Saving options stores the volume and theme in
 * preferences, and the theme also switches the default font. The mute buttons of Home and of the
 * game screen flip one shared SoundController state, store it and change their icon.
 * restoreSoundAndFonts resets the static sound state and the Fonts singleton, so no setting
 * carries over to another test.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @After
    public void restoreSoundAndFonts() {
        SoundController.setVolume(0.2f);
        SoundController.setMuted(false);
        // Clearing the singleton makes the next test build fonts for the default theme again.
        ReflectionHelpers.setStaticField(Fonts.class, "INSTANCE", null);
    }

    private static String defaultFont(HomeActivity home) {
        // Returns the family name Robolectric records for the typeface; it ends with the font
        // file's name.
        ShadowLegacyTypeface font = Shadow.extract(Fonts.getInstance(home).getDefaultTypeface());
        return font.getFontDescription().getFamilyName();
    }

    @Test
    public void optionsSaveTheVolumeAndTheThemeWhichSwitchesTheFont() {
        HomeActivity home = Screens.start(HomeActivity.class);
        assertTrue(defaultFont(home), defaultFont(home).endsWith("FranklinGothic-MediumCond.ttf"));
        Screens.chooseMenuItem(home, R.id.menu_settings);
        Dialog options = Screens.latestDialog();
        ((SeekBar) options.findViewById(R.id.volume_setting)).setProgress(50);
        ((Spinner) options.findViewById(R.id.theme_spinner)).setSelection(1);
        // button1 confirms the dialog.
        Screens.clickInDialog(R.id.button1);

        SharedPreferences prefs = Utils.getPreferences(home);
        // A bar position of 50 is stored as 0.0625, not 50, so the bar position is mapped before
        // saving.
        assertEquals(0.0625f, prefs.getFloat("soundVolume", -1), 1e-6);
        assertEquals("playful", prefs.getString("theme", null));
        // The font changes at once, without a restart.
        assertTrue(defaultFont(home), defaultFont(home).endsWith("FlashDLig.ttf"));
        TextView title = Screens.latestDialog().findViewById(R.id.dialog_title);
        assertEquals(home.getString(R.string.theme_changed), title.getText().toString());
    }

    @Test
    public void theMuteButtonsOfHomeAndTheGameToggleTheSoundAndShowIt() {
        HomeActivity home = Screens.start(HomeActivity.class);
        ImageButton mute = home.findViewById(R.id.mute_button);
        mute.performClick();
        assertTrue(SoundController.isMuted());
        assertTrue(Utils.getPreferences(home).getBoolean("soundMuted", false));
        // The icon is checked through the resource it was created from.
        assertEquals(R.drawable.muted_button, shadowOf(mute.getDrawable()).getCreatedFromResId());

        mute.performClick();
        assertFalse(SoundController.isMuted());
        assertFalse(Utils.getPreferences(home).getBoolean("soundMuted", true));
        assertEquals(R.drawable.unmuted_button, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // Muting again before opening a game checks that the game screen's button starts in the
        // muted state.
        mute.performClick();
        GameActivity game = GamePlayTest.newGame(R.id.button1);
        ImageButton gameMute = game.findViewById(R.id.mute_button);
        assertEquals(R.drawable.muted_button, shadowOf(gameMute.getDrawable()).getCreatedFromResId());
        gameMute.performClick();
        // The game screen's button changes the same shared state that Home's button set.
        assertFalse(SoundController.isMuted());
        assertEquals(R.drawable.unmuted_button, shadowOf(gameMute.getDrawable()).getCreatedFromResId());
    }
}

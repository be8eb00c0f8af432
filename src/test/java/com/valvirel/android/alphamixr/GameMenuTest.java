/*
 * Robolectric tests of the game screen's options menu and keys. Each test starts a timed game and
 * idles 2 s of looper time to get past the round-start popup. It then gives up, pauses, opens
 * quick help with the question-mark key or toggles mute, and checks the resulting dialog, next
 * activity, or menu title and icon. The @After hook unmutes, because mute is set through a static
 * call and would otherwise outlive the test.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    private GameActivity game;

    @Before
    public void startATimedGame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("isTimed", true);
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        Screens.idle(2000);
    }

    @After
    public void unmute() {
        SoundController.setMuted(false);
    }

    @Test
    public void givingUpOnceConfirmedEndsTheRound() {
        Screens.chooseMenuItem(game, R.id.menu_give_up_option);
        assertTrue(Screens.latestDialog().isShowing());
        // button1 confirms giving up; the game-over popup then becomes the latest dialog.
        Screens.clickInDialog(R.id.button1);
        TextView popup = Screens.latestDialog().findViewById(R.id.end_round_popup_text);
        assertEquals(game.getString(R.string.game_over_label), popup.getText().toString());
    }

    @Test
    public void pauseShowsThePauseScreenUntilContinue() {
        Screens.chooseMenuItem(game, R.id.menu_pause_option);
        PauseActivity pause = (PauseActivity) Screens.follow(game);
        ((ViewGroup) pause.findViewById(R.id.pause_view)).getChildAt(1).performClick();
        // The pause view's second child acts as continue, and tapping it finishes the pause
        // screen.
        assertTrue(pause.isFinishing());
    }

    @Test
    public void theQuestionMarkKeyOpensQuickHelpWhichLeadsToTheHelpPage() {
        // Slash with shift held is read as the question mark, which opens quick help.
        game.onKeyUp(KeyEvent.KEYCODE_SLASH,
                new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLASH, 0, KeyEvent.META_SHIFT_ON));
        assertTrue(Screens.latestDialog().isShowing());
        // button2 of the quick-help dialog leads on to the full help page.
        Screens.clickInDialog(R.id.button2);
        HelpActivity help = (HelpActivity) Screens.follow(game);
        WebView page = help.findViewById(R.id.help_web_view);
        assertEquals("file:///android_asset/html/help.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theMuteItemOffersTheOppositeOfTheSoundState() {
        MenuItem mute = Screens.menu(game).findItem(R.id.menu_mute_option);
        // While unmuted, the item offers to mute and shows the volume-off icon.
        assertEquals(game.getString(R.string.menu_mute), mute.getTitle().toString());
        assertEquals(R.drawable.ic_volume_off, shadowOf(mute.getIcon()).getCreatedFromResId());

        Screens.chooseMenuItem(game, R.id.menu_mute_option);
        assertTrue(SoundController.isMuted());
        ImageButton button = game.findViewById(R.id.mute_button);
        // Choosing the item also swaps the image of the on-screen mute button.
        assertEquals(R.drawable.muted_button, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The menu is read again, so its title and icon must follow the new sound state.
        MenuItem unmute = Screens.menu(game).findItem(R.id.menu_mute_option);
        assertEquals(game.getString(R.string.menu_unmute), unmute.getTitle().toString());
        assertEquals(R.drawable.ic_volume, shadowOf(unmute.getIcon()).getCreatedFromResId());
    }
}

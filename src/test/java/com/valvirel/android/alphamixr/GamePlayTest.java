/*
 * Robolectric walkthroughs of play, from Home to the high scores. Shared helpers start a game
 * through Home's mode dialog, reach the activity's private Game by reflection, type keys as down
 * and up pairs, and win a round by entering the longest possible word and then giving up. The
 * tests cover a timed round's clock, scoring and editing keys, the untimed mode being limited to
 * the full edition, saves, the end-of-round list and the ads, game-over name entry and word
 * lookup. @After returns AppConfig to the lite edition because some tests switch it.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirel.android.alphamixr.wiktionary.WiktionaryLookupActivity;
import com.valvirel.android.kage.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    @After
    public void backToTheFreeEdition() {
        AppConfig.getInstance().setLiteVersion(true);
    }

    /** Home, New game, the timed or untimed choice, then the game screen after its round-start popup. */
    static GameActivity newGame(int modeButton) {
        HomeActivity home = Screens.start(HomeActivity.class);
        home.onNewGameClick(null);
        Screens.clickInDialog(modeButton);
        // Home finishes itself once the chosen game starts.
        assertTrue(home.isFinishing());
        GameActivity game = (GameActivity) Screens.follow(home);
        // The round-start popup shows round 1 and is gone after 2 s of looper time.
        assertEquals("1", text(Screens.latestDialog().findViewById(R.id.round_number)));
        Screens.idle(2000);
        assertFalse(Screens.latestDialog().isShowing());
        return game;
    }

    static Game gameOf(GameActivity activity) {
        return ReflectionHelpers.getField(activity, "game");
    }

    /** Types letters, '\n' for Enter, '.' to clear, ' ' to shuffle, '<' to erase and '^' for Back. */
    static void type(Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            // A letter maps to KEYCODE_ plus its upper-case form, so 'a' gives KEYCODE_A.
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : c == '.' ? KeyEvent.KEYCODE_PERIOD
                    : c == ' ' ? KeyEvent.KEYCODE_SPACE : c == '<' ? KeyEvent.KEYCODE_DEL
                    : c == '^' ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            // Each key gets a down event and then an up event; the idle at the end runs any work
            // the keys posted.
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        Screens.idle(0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString().trim();
    }

    /** The longest word, then give up: the round is won. */
    static void winRound(GameActivity activity) {
        Game game = gameOf(activity);
        // The last possible word is taken as the longest, so the list is expected to be ordered by
        // length; '\n' submits it.
        type(activity, game.getPossibleWords().get(game.getPossibleWords().size() - 1) + "\n");
        activity.onGiveUp();
        // Giving up after that word ends the round as won, and button1 confirms.
        Screens.clickInDialog(R.id.button1);
    }

    @Test
    public void aTimedRound() throws InterruptedException {
        // In the mode dialog, button1 is the timed choice.
        GameActivity activity = newGame(R.id.button1);
        Game game = gameOf(activity);
        assertFalse(game.isUntimedMode());
        String clock = text(activity.findViewById(R.id.time_left));
        // A real sleep of over a second followed by an idle lets the clock label change.
        Thread.sleep(1100);
        Screens.idle(500);
        assertNotEquals(clock, text(activity.findViewById(R.id.time_left)));
        int multiplier = game.getBonusMultiplier();
        // The label reads, for example, "3x" for a multiplier of 3.
        assertEquals(multiplier + "x", text(activity.findViewById(R.id.bonus_multiplier)));

        // A tap moves a letter to the selected row, and a tap on it there moves it back.
        LetterButton first = (LetterButton) activity.findViewById(R.id.letter_button_1);
        // The tap moves the first bank button into the first selected slot, so that slot becomes
        // its parent.
        first.performClick();
        assertEquals(activity.findViewById(R.id.selected_letter_1), first.getParent());
        // A second tap returns it to the bank, and its letter is selectable again.
        first.performClick();
        assertTrue(game.isSelectable(first.getLetter()));

        String word = game.getPossibleWords().get(0);
        String wrong = word;
        // Another order of the word's first three letters, not itself a word of the round.
        for (int[] order : new int[][] {{0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}}) {
            // The loop tries new orders only while the current one is still a word. For "tea", the
            // first pass replaces the word itself with "tae"; if "tae" is not a word of the round,
            // later passes keep it.
            if (game.getPossibleWords().contains(wrong)) {
                wrong = "" + word.charAt(order[0]) + word.charAt(order[1]) + word.charAt(order[2]);
            }
        }
        // Both are submitted with Enter, and only the real word scores.
        type(activity, word + "\n" + wrong + "\n");
        assertTrue(game.isMatched(word));
        assertFalse(game.isMatched(wrong));
        // Base points are indexed by length minus 3 and multiplied. A 4-letter word gives 200,
        // which is 600 at 3x.
        assertEquals(String.valueOf(new int[] {110, 200, 400, 800}[word.length() - 3] * multiplier), text(activity.findViewById(R.id.score)));

        // After Back, the rejected word is what the selected row holds.
        type(activity, "^");
        assertEquals(wrong, GameTest.selected(game));
        // '<' drops the last letter; '.' then empties the row and disables confirm; ' ' shuffles,
        // and all six letters remain selectable.
        type(activity, "<");
        assertEquals(wrong.substring(0, 2), GameTest.selected(game));
        type(activity, ".");
        assertEquals("", GameTest.selected(game));
        assertFalse(activity.findViewById(R.id.confirm_button).isEnabled());
        type(activity, " ");
        assertEquals(6, game.getSelectableLetters().size());
    }

    @Test
    public void anUntimedGameIsForTheFullEditionOnly() {
        HomeActivity home = Screens.start(HomeActivity.class);
        home.onNewGameClick(null);
        // In the lite edition, the untimed choice (button2) brings up the buy-full dialog instead
        // of a game, so Home stays open.
        Screens.clickInDialog(R.id.button2);
        assertEquals(home.getString(R.string.buy_full_dialog_yes), text(Screens.latestDialog().findViewById(R.id.button1)));
        assertFalse(home.isFinishing());

        // Switching to the full edition lets the same choice start an untimed game; @After
        // switches back.
        AppConfig.getInstance().setLiteVersion(false);
        GameActivity activity = newGame(R.id.button2);
        assertTrue(gameOf(activity).isUntimedMode());
    }

    @Test
    public void aNewGameOverASaveWarnsAndWipesIt() {
        AppConfig.getInstance().setLiteVersion(false);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("isTimed", true)).setup();
        // Pausing a game that has been set up leaves a save behind.
        controller.pause();
        HomeActivity home = Screens.start(HomeActivity.class);
        assertTrue(Game.hasSave(home));
        home.onNewGameClick(null);
        // With a save present, New game first asks about overwriting it, and that dialog has no
        // untimed description.
        assertTrue(Screens.latestDialog().findViewById(R.id.untimed_description) == null);
        Screens.clickInDialog(R.id.button1);
        // Confirming deletes the save and then shows the mode dialog, which does have the
        // description.
        assertFalse(Game.hasSave(home));
        assertTrue(Screens.latestDialog().findViewById(R.id.untimed_description) != null);
    }

    @Test
    public void aGameIsSavedOnPauseAndResumedFromHome() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("isTimed", true)).setup();
        Screens.idle(2000);
        GameActivity first = controller.get();
        // One word is scored so that the resumed game can be recognised by its score.
        type(first, gameOf(first).getPossibleWords().get(0) + "\n");
        int score = gameOf(first).getScore();
        // Pause saves the game, and destroying the activity leaves only the save to restore from.
        controller.pause().stop().destroy();

        HomeActivity home = Screens.start(HomeActivity.class);
        // With a save, Home shows Resume in place of New game.
        assertEquals(View.VISIBLE, home.findViewById(R.id.resume_game_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.new_game_button).getVisibility());
        home.onResumeGameClick(null);
        GameActivity resumed = (GameActivity) Screens.follow(home);
        assertEquals(score, gameOf(resumed).getScore());
        assertTrue(gameOf(resumed).isPlayingRound());
        // The resumed game is in a round and is not paused.
        assertFalse(gameOf(resumed).isPaused());
    }

    @Test
    public void aWonRoundShowsItsWordsThenTheAdThenTheNextRound() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("isTimed", true)).setup();
        GameActivity activity = controller.get();
        Screens.idle(2000);
        Game game = gameOf(activity);
        String longest = game.getPossibleWords().get(game.getPossibleWords().size() - 1);
        winRound(activity);
        // After a win, the popup reads next round rather than game over.
        assertEquals(activity.getString(R.string.next_round_label), text(Screens.latestDialog().findViewById(R.id.end_round_popup_text)));
        Screens.idle(2000);

        EndOfRoundActivity end = (EndOfRoundActivity) Screens.follow(activity);
        ListView list = (ListView) end.findViewById(android.R.id.list);
        // populateItems makes the ListView build its rows so that getChildAt can reach them.
        shadowOf(list).populateItems();
        int found = game.getPossibleWords().indexOf(longest);
        assertEquals(longest, text(list.getChildAt(found)));
        // Rows follow the possible-words order. The found word is drawn opaque white, and the
        // first word, which was not typed here, is drawn opaque black.
        assertEquals(0xFFFFFFFF, ((TextView) list.getChildAt(found)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) list.getChildAt(0)).getCurrentTextColor());

        // The game screen is paused and stopped, as it would be behind the end-of-round screen.
        controller.pause().stop();
        end.onContinue(null);
        assertTrue(end.isFinishing());
        // Continuing after a won round finishes this screen and starts the ad screen.
        assertEquals(AdViewActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());

        // Coming back to the game starts round 2 with its own start popup.
        controller.restart().resume();
        Screens.idle(2000);
        assertEquals("2", text(Screens.latestDialog().findViewById(R.id.round_number)));
        assertEquals(2, gameOf(activity).getRound());
        assertTrue(gameOf(activity).isPlayingRound());
    }

    @Test
    public void gameOverTakesANameAndShowsTheHighScores() {
        GameActivity activity = newGame(R.id.button1);
        // Giving up without any score ends the game instead of the round.
        activity.onGiveUp();
        Screens.clickInDialog(R.id.button1);
        assertEquals(activity.getString(R.string.game_over_label), text(Screens.latestDialog().findViewById(R.id.end_round_popup_text)));
        Screens.idle(2000);
        // The game screen finishes once the game-over popup's 2 s have passed.
        assertTrue(activity.isFinishing());

        EndOfRoundActivity end = (EndOfRoundActivity) Screens.follow(activity);
        assertEquals(activity.getString(R.string.game_over_label), text(end.findViewById(R.id.end_round_title)));
        end.onContinue(null);
        // The ad screen opens above the name entry.
        assertEquals(AdViewActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        EditHighScoreActivity edit = (EditHighScoreActivity) Screens.follow(end);
        ((TextView) edit.findViewById(R.id.high_score_name_edit_view)).setText("Zoe");
        // Saving puts the name at the top of the local high scores, deletes the game save and
        // moves on to the high scores screen.
        edit.onSave(null);
        assertEquals("Zoe", LocalHighScoreAccessor.loadLocalHighScores(edit).get(0).getName());
        assertFalse(Game.hasSave(edit));
        assertTrue(Screens.follow(edit) instanceof HighScoresActivity);
    }

    @Test
    public void aWordFromTheEndOfRoundListIsLookedUp() {
        GameActivity activity = newGame(R.id.button1);
        winRound(activity);
        Screens.idle(2000);
        EndOfRoundActivity end = (EndOfRoundActivity) Screens.follow(activity);
        ListView list = (ListView) end.findViewById(android.R.id.list);
        // Tapping the first row sends a search intent whose query is that word.
        shadowOf(list).performItemClick(0);

        Intent lookup = shadowOf(end).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, lookup.getAction());
        String word = gameOf(activity).getPossibleWords().get(0);
        assertEquals(word, lookup.getStringExtra(SearchManager.QUERY));
        // The lookup activity is started by hand with the captured intent.
        WiktionaryLookupActivity page = Robolectric.buildActivity(WiktionaryLookupActivity.class, lookup).setup().get();
        assertEquals(word, text(page.findViewById(R.id.title)));
        // Only the end of the loaded URL is compared, which matches only when the word needs no
        // encoding.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/wiki/" + word));
    }
}

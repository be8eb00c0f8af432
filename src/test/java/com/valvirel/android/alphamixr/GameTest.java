/*
 * Drives Game through puzzle data built in memory. startRound writes one record and a one-entry
 * index. newGame attaches a listener that appends each event type, and each score increment, to
 * the two shared lists. pick and selected move letters by their character and read the selected
 * row back. The tests assert on selection slots, scoring, how a round ends, giving up, trimming
 * the word list, index lookup and save/load. The lists are instance fields, so each test method
 * starts with empty ones under JUnit's fresh instance per test.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Event types in the order the listener received them; tests compare exact sequences, so a
     * test clears this list before a new phase.
     */
    private final List<GameListener.GameEventType> events = new ArrayList<GameListener.GameEventType>();
    /**
     * Holds only the increments of SCORE_CHANGED events, so index 2 is the third score change of a
     * game.
     */
    private final List<Integer> scoreIncrements = new ArrayList<Integer>();

    /** Starts a round on a one-puzzle data set in the format that startRound reads. */
    static void startRound(Game game, String puzzle) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeRecord(new DataOutputStream(data), puzzle);
        // The index holds an int count followed by one int offset per entry; here there is one
        // entry, pointing at byte 0, where the only record starts.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        indexOut.writeInt(1);
        indexOut.writeInt(0);
        game.startRound(new ByteArrayInputStream(data.toByteArray()), new ByteArrayInputStream(index.toByteArray()));
    }

    /** Writes one data record: its length, then its bytes, each XORed with 7. */
    private static int writeRecord(DataOutputStream dataOut, String puzzle) throws IOException {
        byte[] text = puzzle.getBytes("US-ASCII");
        dataOut.writeShort(text.length);
        for (byte b : text) {
            dataOut.write(b ^ 7);
        }
        // Returns the bytes written, a 2-byte length plus the text, so the result is the offset of
        // the next record: "aderst|red|stared" has 17 characters and yields 19.
        return 2 + text.length;
    }

    private Game newGame(boolean timed, String puzzle) throws IOException {
        // The first argument caps the words a round keeps (a cap of 2 trims the list below), so 72
        // keeps every word of these small puzzles.
        Game game = new Game(72, timed);
        startRound(game, puzzle);
        // The listener is added after startRound, so any event fired while the round starts is not
        // recorded.
        game.addGameListener(new GameListener() {
            @Override
            public void onGameNotify(GameEvent event) {
                events.add(event.getEventType());
                if (event.getEventType() == GameEventType.SCORE_CHANGED) {
                    scoreIncrements.add(event.getScoreIncrement());
                }
            }
        });
        return game;
    }

    /**
     * For each character, selects the first selectable letter that has it. A character with no
     * match is skipped silently. Repeated characters still work because a picked letter leaves
     * getSelectableLetters.
     */
    static void pick(Game game, String word) {
        for (char c : word.toCharArray()) {
            for (Letter letter : game.getSelectableLetters()) {
                if (letter.getLetterChar() == c) {
                    game.onLetterSelected(letter);
                    break;
                }
            }
        }
    }

    /**
     * Concatenates the selected row in its current order, so it can be compared with a word.
     */
    static String selected(Game game) {
        StringBuilder sb = new StringBuilder();
        for (Letter letter : game.getSelectedLetters()) {
            sb.append(letter.getLetterChar());
        }
        return sb.toString();
    }

    @Test
    public void pickingAndUnpickingMovesLettersBetweenSlots() throws IOException {
        // The puzzle string holds the letters, then the words, separated by '|'; this one gives a
        // six-letter bank.
        Game game = newGame(true, "aderst|red|read|stared");
        Letter first = game.getSelectableLetters().get(0);
        Letter second = game.getSelectableLetters().get(1);
        // Keeps the bank slot before picking, to check the letter returns to it.
        int firstSlot = first.getPosition();

        game.onLetterSelected(first);
        game.onLetterSelected(second);
        assertEquals(0, first.getPosition());
        assertEquals(1, second.getPosition());
        // Six letters minus the two picked leaves four in the bank.
        assertEquals(4, game.getSelectableLetters().size());

        // Unpicking goes back to the lowest free bank slot and closes the gap in the selected row.
        game.onLetterSelected(first);
        assertTrue(game.isSelectable(first));
        assertEquals(firstSlot, first.getPosition());
        assertEquals(0, second.getPosition());

        // Erasing the last letter returns the one still selected, so the bank is full again and
        // the row is empty.
        game.eraseLastLetter();
        assertEquals(6, game.getSelectableLetters().size());
        assertTrue(game.getSelectedLetters().isEmpty());
    }

    @Test
    public void confirmingScoresOnlyNewWordsByLengthAndMultiplier() throws IOException {
        Game game = newGame(true, "aderst|red|read|stared");
        // The multiplier is 6 for this six-letter puzzle and scales every word score below.
        assertEquals(6, game.getBonusMultiplier());

        pick(game, "read");
        game.confirmSelectedLetters();
        assertEquals(Arrays.asList(GameListener.GameEventType.WORD_MATCHED, GameListener.GameEventType.SCORE_CHANGED), events);
        // A four-letter word is worth 200 before the multiplier: 200 * 6 = 1200.
        assertEquals(200 * 6, game.getScore());
        assertTrue(game.isMatched("read"));
        assertTrue(game.getSelectedLetters().isEmpty());

        events.clear();
        // Neither the repeated word nor "dare", which is not in the word list, fires
        // SCORE_CHANGED, so only the two outcome events follow and the score stays the same.
        pick(game, "read");
        game.confirmSelectedLetters();
        pick(game, "dare");
        game.confirmSelectedLetters();
        assertEquals(Arrays.asList(GameListener.GameEventType.WORD_ALREADY_FOUND, GameListener.GameEventType.WORD_NOT_MATCHED), events);
        assertEquals(200 * 6, game.getScore());

        // Last word puts the letters of the last word tried back in the selected row.
        game.useLastWord();
        assertEquals("dare", selected(game));
    }

    @Test
    public void findingAllWordsEndsTheRoundWithATimeBonus() throws IOException {
        Game game = newGame(true, "aderst|red|stared");
        pick(game, "red");
        game.confirmSelectedLetters();
        pick(game, "stared");
        game.confirmSelectedLetters();

        assertFalse(game.isPlayingRound());
        assertTrue(game.isRoundWon());
        // Increments 0 and 1 are the two words; the third is the time bonus paid when the round
        // ends. The allowed range covers up to one second of play: 119 * 20 = 2380 up to 120 * 20
        // = 2400.
        int bonus = scoreIncrements.get(2);
        // A two-word round lasts the minimum two minutes, at 20 points a second left.
        assertTrue("bonus " + bonus, bonus >= 119 * 20 && bonus <= 120 * 20);
        // "red" is worth 110 and "stared" 800, each times 6, plus the bonus.
        assertEquals(110 * 6 + 800 * 6 + bonus, game.getScore());
        assertEquals(Arrays.asList(GameListener.GameEventType.COMPLETED_BEFORE_TIME_EXPIRED,
                GameListener.GameEventType.PROCEED_TO_NEXT_ROUND), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void givingUpIsAWinOnlyWithTheLongestWord() throws IOException {
        // Only the shorter word is found here, so giving up ends the game.
        Game lost = newGame(true, "aderst|red|stared");
        pick(lost, "red");
        lost.confirmSelectedLetters();
        lost.giveUp();
        assertEquals(GameListener.GameEventType.GAME_OVER, events.get(events.size() - 1));

        events.clear();
        Game won = newGame(true, "aderst|red|read|stared");
        // The longest word alone is enough, even though "read" is still unfound.
        pick(won, "stared");
        won.confirmSelectedLetters();
        won.giveUp();
        assertEquals(GameListener.GameEventType.PROCEED_TO_NEXT_ROUND, events.get(events.size() - 1));
        assertFalse(won.isPlayingRound());
    }

    @Test
    public void aRoundKeepsOnlyTheLongestWordsUpToTheMaximum() throws IOException {
        // A cap of 2 keeps the two longest words and drops "red", the shortest.
        Game game = new Game(2, true);
        startRound(game, "aderst|red|read|stared");
        assertEquals(Arrays.asList("read", "stared"), game.getPossibleWords());

        Context context = RuntimeEnvironment.getApplication();
        // The trimmed list survives a save and load.
        game.save(context);
        assertEquals(Arrays.asList("read", "stared"), Game.loadFromSave(context).getPossibleWords());
    }

    @Test
    public void aRoundIsThePuzzleOfTheEntryDrawnFromALargeIndex() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(data);
        // Holds 19, the byte offset where the second record starts.
        int second = writeRecord(dataOut, "aderst|red|stared");
        writeRecord(dataOut, "bdeorr|rob|border");
        // A million entries, all but one for the first puzzle; entry 2047, the first past the
        // first 8 KB of the index, is for the second.
        int entries = 1 << 20;
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        // The index is 4 + 4 * entries bytes long. Entry 2047 sits at byte 4 + 2047 * 4 = 8192,
        // just past the first 8 KB.
        indexOut.writeInt(entries);
        for (int i = 0; i < entries; i++) {
            indexOut.writeInt(i == 2047 ? second : 0);
        }
        Game game = new Game(72, true);
        game.startRound(new ByteArrayInputStream(data.toByteArray()), new ByteArrayInputStream(index.toByteArray()));
        // The expected words belong to the first puzzle, which all entries but one name.
        assertEquals(Arrays.asList("red", "stared"), game.getPossibleWords());
    }

    @Test
    public void saveAndLoadKeepTheGameAndItsUntimedMode() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The test starts with no saved game.
        assertFalse(Game.hasSave(context));
        Game game = newGame(false, "aderst|red|read|stared");
        pick(game, "red");
        game.confirmSelectedLetters();
        // Pausing before saving lets the paused flag be checked after loading.
        game.pause();
        game.save(context);

        Game loaded = Game.loadFromSave(context);
        assertTrue(loaded.isUntimedMode());
        assertTrue(loaded.isPaused());
        assertTrue(loaded.isMatched("red"));
        assertEquals(game.getScore(), loaded.getScore());
        // All six letters of the round come back, not only the matched ones.
        assertEquals(6, loaded.getAllLetters().size());

        // Once the save is deleted, loading yields null.
        Game.deleteSave(context);
        assertNull(Game.loadFromSave(context));
    }
}

/*
 * Runs a word-finding game across rounds. startRound picks a random puzzle record from an index
 * stream and a data stream, fills the letter bank, builds the list of target words and sizes the
 * round clock. Letter objects move between the bank (selectableLetters) and the selected row
 * through onLetterSelected, and confirmSelectedLetters scores the spelled word, firing events to
 * registered LetterListener and GameListener objects. onTick, driven from outside, ends the round
 * when the clock runs out and otherwise updates the time-based score multiplier. save and
 * loadFromSave persist the object with Java serialization plus a JSON record for untimedMode;
 * listeners must be added after startRound or a load, because both replace the listener lists.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.util.Log;

import com.valvirel.android.kage.util.JSONObjectWrapper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Game implements Serializable {
    private final static String TAG = Game.class.getSimpleName();

    private final static String SAVED_STATE_FILE_NAME = "savedState";

    /**
     * Transient, so a freshly deserialized object has null lists until afterDeserialization
     * rebuilds them; startRound also replaces them, which drops any listener registered earlier.
     */
    private transient List<LetterListener> letterListeners;
    private transient List<GameListener> gameListeners;

    /**
     * Transient, yet still persisted: save writes it into the JSON extended state and
     * deserializeExtendedState restores it.
     */
    private transient boolean untimedMode = false;

    private List<Letter> selectableLetters; // these are still in the 'game bank'
    private List<Letter> selectedLetters;   // these have moved up to the selected row.
    private List<String> possibleWords;
    private Set<String> matchedWords;

    private int maxWords;
    /**
     * Length of the longest possible word this round; 0 means isRoundWon has not computed it yet,
     * which is also the value after a load because the field is transient.
     */
    private transient int maxLettersInGame = 0;

    private int score = 0;
    private int scoreAtStartOfRound = 0;

    public final static int MAX_LETTERS = 6;
    public final static int MIN_WORD_LETTERS = 3;
    /**
     * Indexed by word length minus one, so a 3-letter word scores SCORE_VALUE[2] = 110. Entries 0
     * and 1 stay 0.
     */
    private final static int[] SCORE_VALUE = new int[MAX_LETTERS]; // index 0-5
    private final static int DURATION_PER_WORD = 1000 * 6; // in millis
    private final static int MIN_GAME_DURATION = 2 * 1000 * 60; // two mins
    private final static int MAX_GAME_DURATION = 3 * 1000 * 60; // 3 mins
    
    private final static int NEXT_ROUND_SCORE = 7500;
    private final static int BONUS_PER_SECOND = 20;
    /**
     * With 59% of the time left the multiplier is 59 / 20 + 1 = 3; a full clock gives 6 and an
     * empty one gives 1.
     */
    private final static int BONUS_PERCENTAGE_INTERVAL = 20; // multiplier steps up for each interval of this percentage of time remaining.

    static {
        SCORE_VALUE[2] = 110;
        SCORE_VALUE[3] = 200;
        SCORE_VALUE[4] = 400;
        SCORE_VALUE[5] = 800;
    }

    private int round = 0;
    /**
     * Cache for isRoundWon. It is cleared to null at round start and on every new match so that it
     * is recomputed; after a load it is null because the field is transient.
     */
    private transient Boolean longestWordMatched = null; // true if the longest word has been found for this round


    // timing

    private int gameDuration; // total round duration in millis
    private long elapsedSnapshotMillis; // system time millis at the last resume()'n
    /**
     * Play time in millis gathered before elapsedSnapshotMillis; getElapsedTime adds the wall time
     * passed since that snapshot to it.
     */
    private long elapsedTimeAtSnapshot;
    private boolean paused = false;
    private int bonusMultiplier; // for current time remaining.

    private boolean playingRound;

    private long accumulatedPlayTime; // millis across all rounds

    /**
     * Set on every confirm, whether or not the word matched, so useLastWord can rebuild it.
     */
    private String lastWordChecked = null; // last word user submitted for checking

    private static final long serialVersionUID = 1085998517655478741L;

    /**
     * Creates a game at round 0 with an empty bank; startRound must run before play. The call to
     * afterDeserialization is what creates the listener lists here.
     */
    public Game(int maxWords, boolean isTimed) {
        super();
        selectableLetters = new ArrayList<Letter>(MAX_LETTERS);
        selectedLetters = new ArrayList<Letter>(MAX_LETTERS);
        possibleWords = new ArrayList<String>(34);
        matchedWords = new HashSet<String>(64);
        this.maxWords = maxWords;
        this.untimedMode = !isTimed;
        afterDeserialization();
    }

    /**
     * Reads one puzzle record: the index stream starts with a record count, followed by one int
     * offset per record into the data stream. At that offset the data holds a short length and
     * that many bytes, each XORed with 7 to give text of the form letters|word|word... Both
     * streams are closed here even on failure.
     */
    public void startRound(InputStream rawData, InputStream rawIndex) throws IOException {

        round++;

        scoreAtStartOfRound = score;

        playingRound = true;
        selectableLetters = new ArrayList<Letter>(MAX_LETTERS);
        selectedLetters = new ArrayList<Letter>(MAX_LETTERS);
        possibleWords = new ArrayList<String>(34);
        matchedWords = new HashSet<String>(64);
        // New listener lists, so callers must register listeners after this call; the shuffle
        // below therefore notifies no one.
        letterListeners = new ArrayList<LetterListener>(MAX_LETTERS);
        gameListeners = new ArrayList<GameListener>();
        maxLettersInGame = 0;
        longestWordMatched = null;

        String cleartextGame = null;

        DataInputStream indexIn = null;
        DataInputStream dataIn = null;
        try {

            indexIn = new DataInputStream(new BufferedInputStream(rawIndex));
            dataIn = new DataInputStream(new BufferedInputStream(rawData));

            int idx = indexIn.readInt();

            // Picks a record in 0..count-1; Random.nextInt throws if the count read is not
            // positive.
            int r = new Random().nextInt(idx); // a random request

            // Each index entry is a 4-byte int, so record 3 sits 12 bytes after the count header.
            int seekCount = 4*r;
            indexIn.skipBytes(seekCount);
            idx = indexIn.readInt(); // get the index to the request text (length first)

            dataIn.skipBytes(idx);

            short s = dataIn.readShort();
            byte[] buf = new byte[s];
            // A single read may return fewer bytes than asked for; any shortfall is treated as an
            // error rather than read again.
            int count = dataIn.read(buf);
            if (count != s) {
                throw new IOException("Short read on game data");
            }
            for (int i = 0; i < s; i++) {
                buf[i] = (byte) (buf[i] ^ 7);
            }

            cleartextGame = new String(buf);

        } finally {
            if (indexIn != null) {
                try {
                    indexIn.close();
                } catch (IOException e) {
                }
            }
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                }
            }
        }

        // Segment 0 holds the seed letters and every later segment is a target word.
        String[] wordList = cleartextGame.split("\\|");

        char[] seedLetters = wordList[0].toCharArray();
        for (int i = 0; i < seedLetters.length; i++) {
            // Each letter starts at its bank slot equal to its index in the seed text.
            selectableLetters.add(new Letter(seedLetters[i], i));
        }

        // Works here only because playingRound was set true above; it reorders the bank and
        // renumbers the slots 0..n-1.
        shuffleSelectableLetters();

        for (int i = 1; i < wordList.length; i++) {
            String word = wordList[i];
            possibleWords.add(word);
        }

        // Keeps only the last maxWords words; 30 words with maxWords 20 keeps the final 20. They
        // are copied, since a sublist can't be saved.
        // Duration is 6 s per kept word, clamped to 2–3 minutes, so 10 words get 120000 ms, 25 get
        // 150000 and 40 get 180000.
        int s = possibleWords.size();
        if (s > maxWords) {
            possibleWords = new ArrayList<String>(possibleWords.subList(s - maxWords, s));
        }

        // Compute game duration
        gameDuration = Math.max(MIN_GAME_DURATION, Math.min(possibleWords.size() * DURATION_PER_WORD, MAX_GAME_DURATION));

        // Starts the clock at zero elapsed time from now.
        elapsedSnapshotMillis = System.currentTimeMillis();
        elapsedTimeAtSnapshot = 0;

        // Sets the starting multiplier from a full clock, which is 100 / 20 + 1 = 6.
        bonusMultiplier = calculateBonusMultiplier();

    }

    /**
     * Removing first keeps each listener at most once and moves a repeat registration to the end
     * of the notify order.
     */
    public void addLetterListener(LetterListener ll) {
        letterListeners.remove(ll);
        letterListeners.add(ll);
    }

    public void addGameListener(GameListener ll) {
        gameListeners.remove(ll);
        gameListeners.add(ll);
    }

    public List<Letter> getAllLetters() {
        // Returns a new list with the bank letters first and then the selected row, so changes to
        // it leave the game unchanged.
        List<Letter> rv = new ArrayList<Letter>(selectableLetters);
        rv.addAll(selectedLetters);
        return rv;
    }

    /**
     * Returns the live list, unlike getAllLetters.
     */
    public List<Letter> getSelectableLetters() {
        return selectableLetters;
    }

    public List<Letter> getSelectedLetters() {
        return selectedLetters;
    }

    public boolean isSelectable(Letter l) {
        return selectableLetters.contains(l);
    }

    public List<String> getPossibleWords() {
        return possibleWords;
    }

    public long getAccumulatedPlayTime() {
        return accumulatedPlayTime;
    }

    public boolean isMatched(String s) {
        return matchedWords.contains(s);
    }

    public int getRound() {
        return round;
    }

    public int getScore() {
        return score;
    }

    public int getRoundScore() {
        return score - scoreAtStartOfRound;
    }

    public int getBonusMultiplier() {
        return bonusMultiplier;
    }

    /**
     * Toggles a letter: a bank letter moves to the end of the selected row and any other letter
     * goes back to the bank. Ignored between rounds.
     */
    public void onLetterSelected(Letter l) {
        if (playingRound) {
            if (selectableLetters.contains(l)) {
                selectLetter(l);
            } else {
                deselectLetter(l);
            }
        }
    }

    private void selectLetter(Letter l) {
        selectableLetters.remove(l);
        // The letter's position becomes its index at the end of the selected row.
        l.setPosition(selectedLetters.size());
        selectedLetters.add(l);
        notify(LetterListener.LetterEventType.SELECTED_STATE_CHANGED, l);
    }

    /**
     * Returns a letter to the lowest bank slot in 0..5 that no bank letter holds, then renumbers
     * the remaining selected letters 0..n-1 to close the gap, sending a POSITION_CHANGED event for
     * each. If all six slots are taken, the letter keeps its old position.
     */
    private void deselectLetter(Letter l)  {

        // put the letter back into the first free slot of the bank
        for (int i=0; i < MAX_LETTERS; i++) {
            boolean positionFound = false;
            for (Letter selectable : selectableLetters) {
                if (selectable.getPosition() == i) {
                    positionFound = true;
                    break;
                }
            }
            if (!positionFound) {
                l.setPosition(i);
                break;
            }
        }
        selectableLetters.add(l);
        selectedLetters.remove(l);

        for (int i = 0; i < selectedLetters.size(); i++) {
            Letter sl = selectedLetters.get(i);
            sl.setPosition(i);
            notify(LetterListener.LetterEventType.POSITION_CHANGED, sl);
        }
        notify(LetterListener.LetterEventType.SELECTED_STATE_CHANGED, l);


    }

    /**
     * Spells the selected row into a word and compares it with the target list. A new match adds
     * SCORE_VALUE[length - 1] times the current multiplier to the score, for example 200 × 3 = 600
     * for a 4-letter word at multiplier 3. A repeat only fires WORD_ALREADY_FOUND, and a word not
     * in the list fires WORD_NOT_MATCHED.
     */
    public void confirmSelectedLetters() {

        if (playingRound) {
            StringBuilder sb = new StringBuilder(MAX_LETTERS);
            for (Letter selected : selectedLetters) {
                sb.append(selected.getLetterChar());
            }

            String word = sb.toString();
            this.lastWordChecked = word;

            if (possibleWords.contains(word)) {

                if (matchedWords.contains(word)) {
                    notifyWord(GameListener.GameEventType.WORD_ALREADY_FOUND, word);
                } else {
                    // Clearing the cache makes isRoundWon check again whether this match is a
                    // longest word.
                    longestWordMatched = null; // try again to match up target.
                    matchedWords.add(word);

                    int l = word.length();
                    notifyWord(GameListener.GameEventType.WORD_MATCHED, word);
                    int scoreContribution = SCORE_VALUE[l-1] * bonusMultiplier;
                    score += scoreContribution;
                    notifyScoreChanged(scoreContribution);
                }
            } else {
                notifyWord(GameListener.GameEventType.WORD_NOT_MATCHED, word);
            }


            // Once every target word has been found, the round ends and 20 points are added per
            // whole second left, so 45 s remaining gives 900.
            if (possibleWords.size() == matchedWords.size()) {
                endRound();
                int timeRemainingAtEndOfRound = this.getTimeLeft() / 1000;
                int bonusForLeftoverTime = timeRemainingAtEndOfRound * BONUS_PER_SECOND;
                score += bonusForLeftoverTime;
                notifyScoreChanged(bonusForLeftoverTime);
                notify(GameListener.GameEventType.COMPLETED_BEFORE_TIME_EXPIRED);
                notify(GameListener.GameEventType.PROCEED_TO_NEXT_ROUND);
            }

            // After endRound has cleared playingRound, this clear does nothing, so the last word
            // stays in the selected row when the round finishes.
            clearSelectedLetters();
        }
    }

    public void clearSelectedLetters() {
        if (playingRound) {
            // Iterates over a copy because deselectLetter removes each letter from
            // selectedLetters.
            List<Letter> selectedToClear = new ArrayList<Letter>(selectedLetters);
            for (Letter l : selectedToClear) {
                deselectLetter(l);
            }
        }
    }

    /**
     * Unlike the other letter actions, this one does not check playingRound.
     */
    public void eraseLastLetter() {
        if (!selectedLetters.isEmpty()) {
            Letter l = selectedLetters.get(selectedLetters.size() - 1);
            deselectLetter(l);
        }

    }

    public void shuffleSelectableLetters() {
        if (playingRound) {
            Collections.shuffle(selectableLetters);
            for (int i=0; i < selectableLetters.size(); i++) {
                Letter l = selectableLetters.get(i);
                l.setPosition(i);
                notify(LetterListener.LetterEventType.POSITION_CHANGED, l);
            }
        }
    }

    public void giveUp() {
        if (playingRound) {
            endRound();
            if (isRoundWon()) {
                notify(GameListener.GameEventType.PROCEED_TO_NEXT_ROUND);
            } else {
                notify(GameListener.GameEventType.GAME_OVER);
            }
        }
    }

    /**
     * Rebuilds the last submitted word by taking, for each of its characters, the first bank
     * letter with that character. A selected letter leaves the bank, so a repeated character picks
     * a different tile, and a character with no bank tile left is skipped.
     */
    public void useLastWord() {
        if (playingRound && this.lastWordChecked != null) {
            clearSelectedLetters();
            char[] lastWordLetters = lastWordChecked.toCharArray();
            for (char toSelect : lastWordLetters) {

                for (Letter selectable : selectableLetters) {
                    if (selectable.getLetterChar() == toSelect) {
                        selectLetter(selectable);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The else belongs to the inner if, so nothing happens between rounds. While a round runs, a
     * timed game whose clock reads 0 ends with TIME_EXPIRED followed by a next-round or game-over
     * event; otherwise the multiplier is recomputed and an event fires only when it changes.
     */
    public void onTick() {
        if (playingRound)
        if (!isUntimedMode() && getTimeLeft() == 0) {
            endRound();
            notify(GameListener.GameEventType.TIME_EXPIRED);
            if (isRoundWon()) {
                notify(GameListener.GameEventType.PROCEED_TO_NEXT_ROUND);
            } else {
                notify(GameListener.GameEventType.GAME_OVER);
            }
        }
        else {
            int bonusRightNow = calculateBonusMultiplier();
            if (bonusRightNow != bonusMultiplier) {
                bonusMultiplier = bonusRightNow;
                notify(GameListener.GameEventType.BONUS_MULTIPLIER_CHANGED);
            }
        }
    }

    /**
     * A round counts as won if any matched word is at least as long as the longest target word, or
     * if the round score reaches 7500. The longest-word check is cached in longestWordMatched
     * until a new match clears it.
     */
    public boolean isRoundWon() {
        if (longestWordMatched == null) { // first time after possibleWords is set
            if (maxLettersInGame == 0) {
                for (String possibleWord : possibleWords) {
                    if (possibleWord.length() > maxLettersInGame) {
                        maxLettersInGame = possibleWord.length();
                    }
                }
            }
            longestWordMatched = Boolean.FALSE;
            for (String matched : matchedWords) {
                if (matched.length() >= maxLettersInGame) {
                    longestWordMatched = Boolean.TRUE;
                    break;
                }
            }
        }

        int roundScore = score - scoreAtStartOfRound;
        return (longestWordMatched || roundScore >= NEXT_ROUND_SCORE);
    }

    /**
     * Integer division steps the multiplier from 1 to 6 as the share of time left rises in 20%
     * bands.
     */
    private int calculateBonusMultiplier() {
        int percentageTimeLeft = getPercentTimeLeft();
        return (percentageTimeLeft / BONUS_PERCENTAGE_INTERVAL) + 1;
    }

    public boolean isUntimedMode() {
        return untimedMode;
    }

    /**
     * Should only be called if the activity is not currently paused.
     */
    public int getTimeLeft() {
        // Clamped so that overtime reads as 0 rather than a negative number.
        int timeLeft = gameDuration - getElapsedTime();
        return Math.max(0, timeLeft);
    }

    public int getElapsedTime() {
        // Cast to int, so elapsed time is held in a 32-bit millisecond count.
        return (int) ((System.currentTimeMillis() - elapsedSnapshotMillis) + elapsedTimeAtSnapshot);
    }

    public int getPercentTimeLeft() {
        // A 120000 ms round with 30000 ms left gives 25.
        return getTimeLeft() * 100 / gameDuration;
    }

    public boolean isPlayingRound() {
        return playingRound;
    }

    private void notify(LetterListener.LetterEventType eventType, Letter l) {
        LetterListener.LetterEvent event = new LetterListener.LetterEvent(eventType, l);
        for (LetterListener listener : letterListeners) {
            listener.onLetterChange(event);
        }
    }

    private void notifyWord(GameListener.GameEventType eventType, String word) {
        notify(new GameListener.GameEvent(eventType, word));
    }

    private void notifyScoreChanged(int scoreIncrement) {
        notify(new GameListener.GameEvent(GameListener.GameEventType.SCORE_CHANGED, scoreIncrement));
    }

    private void notify(GameListener.GameEventType eventType) {
        notify(new GameListener.GameEvent(eventType, null));
    }

    private void notify(GameListener.GameEvent event) {
        for (GameListener listener : gameListeners) {
            listener.onGameNotify(event);
        }
    }

    /**
     * Adds this round's elapsed time to the running total, so calling it twice in one round counts
     * that time twice.
     */
    public void endRound() {
        playingRound = false;
        this.accumulatedPlayTime += getElapsedTime();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Folds the time elapsed so far into elapsedTimeAtSnapshot. getElapsedTime keeps counting wall
     * time while paused, which is why the clock should not be read during a pause.
     */
    public void pause() {
        if (isPlayingRound() && !paused) {
            paused = true;
            this.elapsedTimeAtSnapshot = getElapsedTime();
            this.elapsedSnapshotMillis = System.currentTimeMillis();
        }
    }
    /**
     * Restarting the snapshot at now drops the paused interval from the elapsed time.
     */
    public void resume() {
        if (paused) {
            this.elapsedSnapshotMillis = System.currentTimeMillis();
            paused = false;
        }
    }
    
    /**
     * Reads the same layout save writes: a version int, a flags int, the serialized Game and then
     * the UTF JSON extended state. A version mismatch or any other failure is logged and gives
     * null, and a missing file gives null silently. afterDeserialization then recreates the
     * transient listener lists.
     */
    public static Game loadFromSave(Context ctx) {
        Game loadedGame = null;
        ObjectInputStream is = null;
        try {
            try {
                is = new ObjectInputStream(ctx.openFileInput(SAVED_STATE_FILE_NAME));
                int version = is.readInt();
                if (version != GAME_VERSION) {
                    throw new IllegalStateException("Invalid game version: " + version);
                }
                is.readInt(); // flags, unused
                loadedGame = (Game) is.readObject();
                if (loadedGame != null) {
                    loadedGame.deserializeExtendedState(is);
                    loadedGame.afterDeserialization();
                }
            } catch (FileNotFoundException e) {
                // No save file. Not a problem.
            } catch (Exception e) {
                Log.e(TAG, "Could not restore game", e);
            }

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        return loadedGame;
    }

    /**
     * Performs a full load and discards the result, so a corrupt or wrong-version file counts as
     * having no save.
     */
    public static boolean hasSave(Context ctx) {
        Game game = loadFromSave(ctx);
        return (game != null);
    }

    /**
     * Any failure is only logged, so the caller cannot tell whether the save succeeded.
     */
    public void save(Context ctx) {

        ObjectOutputStream os = null;
        try {
            try {
                // The write order must match the read order in loadFromSave.
                os = new ObjectOutputStream(ctx.openFileOutput(SAVED_STATE_FILE_NAME, Context.MODE_PRIVATE));
                os.writeInt(GAME_VERSION);
                os.writeInt(0);
                os.writeObject(this);
                serializeExtendedState(os);
            } catch (Exception e) {
                Log.e(TAG, "Error saving state", e);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e) {}
            }
        }
    }

    public static void deleteSave(Context ctx) {
        ctx.deleteFile(SAVED_STATE_FILE_NAME);
    }

    /**
     * Must run after deserialization because the listener lists are transient and would otherwise
     * be null when the first event fires.
     */
    public void afterDeserialization() {
        letterListeners = new ArrayList<LetterListener>(MAX_LETTERS);
        gameListeners = new ArrayList<GameListener>();
    }
    private static int GAME_VERSION = 1;

    // Extension mechanism for handling changes to persisted state.
    private static final String JSON_UNTIMED_MODE = "untimedMode";
    public void serializeExtendedState(ObjectOutputStream os) throws IOException {
        String extStateText = getExtendedState();
        os.writeUTF(extStateText);
    }

    /**
     * A stream that ends before the UTF record leaves "{ }", so untimedMode falls back to false.
     */
    public void deserializeExtendedState(ObjectInputStream is) throws IOException {
        String extState = "{ }";
        try {
            extState = is.readUTF();
        } catch (EOFException eofEx) {
            // no extended state in the stream; use defaults
        }

        initFromJson(extState);
    }

    /**
     * A parse error is logged and leaves untimedMode unchanged.
     */
    private void initFromJson(String jsonStr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);

            JSONObjectWrapper jsonWrapper = new JSONObjectWrapper(json);
            untimedMode = jsonWrapper.getBoolean(JSON_UNTIMED_MODE, false);
                    
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing extended state:", e);
        }
    }

    /**
     * Produces a JSON object holding only the untimedMode flag; new persisted fields can be added
     * here and in initFromJson without changing the serialized class layout.
     */
    private String getExtendedState() {
        JSONObject jsonObject = new JSONObject();
        JSONObjectWrapper jsonWrapper = new JSONObjectWrapper(jsonObject);

        jsonWrapper.put(JSON_UNTIMED_MODE, untimedMode);

        return jsonWrapper.getWrappedObject().toString();
    }
}

/*
 * Runs one word-game session on screen: on each resume it reloads the saved Game or creates a new
 * one and starts its first round, then registers itself as the game's letter and event listener.
 * Letter taps, keys and buttons call into Game, and Game's events come back through onLetterChange
 * and onGameNotify, which move letter buttons between the selectable and selected rows and redraw
 * the word columns, score and multiplier. A self-rescheduling half-second timer runnable advances
 * the game clock while a round plays and is paused. Round start and round end each show a
 * two-second popup, and round end then hands off to EndOfRoundActivity. onPause pauses and saves
 * the game so the next onResume can restore it.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AppConfig;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class GameActivity extends Activity
        implements LetterListener, GameListener {
    private static final String TAG = GameActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between timer ticks; updateTime's flashing depends on ticks being
     * about half a second apart.
     */
    private static final long TIMER_DELAY = 500;
    /**
     * Word limit passed to every Game this activity creates.
     */
    private static final int MAX_WORDS = 72;
    /**
     * Placeholder characters shown for words not yet found; updateMatchedWords takes a prefix as
     * long as the hidden word.
     */
    private static final String WORD_MASK = "\u00be\u00be\u00be\u00be\u00be\u00be";
    /**
     * Remaining time in milliseconds at or below which each qualifying tick plays a clock sound in
     * timed mode.
     */
    private static final int NEAR_END_TIME = 10000;
    private static final String EXTRA_IS_TIMED = "isTimed";
    /**
     * Saved-state key for startedEndOfRoundActivity, so the end-of-round hand-off survives the
     * activity being recreated.
     */
    private static final String STARTED_END_OF_ROUND_ACTIVITY_BUNDLE_KEY = "startedEndOfRoundActivity";

    /**
     * One TextView per matched-words column, filled left to right; words beyond the last column
     * are not shown.
     */
    private static final int COLUMN_IDS[] = new int[] {R.id.matched_words_col1, R.id.matched_words_col2, R.id.matched_words_col3, R.id.matched_words_col4,
        R.id.matched_words_col5, R.id.matched_words_col6, R.id.matched_words_col7, R.id.matched_words_col8,
        R.id.matched_words_col9, R.id.matched_words_col10, R.id.matched_words_col11, R.id.matched_words_col12,
        R.id.matched_words_col13, R.id.matched_words_col14, R.id.matched_words_col15, R.id.matched_words_col16,
        R.id.matched_words_col17, R.id.matched_words_col18, R.id.matched_words_col19, R.id.matched_words_col20
    };
    /**
     * Six letter buttons, plus one selectable slot and one selected slot per button, all indexed
     * alike; a letter's position picks its slot in either row.
     */
    private static final int LETTER_BUTTON_IDS[] = new int[] {R.id.letter_button_1, R.id.letter_button_2, R.id.letter_button_3, R.id.letter_button_4,
        R.id.letter_button_5, R.id.letter_button_6};
    private static final int SELECTABLE_PARENT_IDS[] = new int[] {R.id.selectable_letter_1, R.id.selectable_letter_2, R.id.selectable_letter_3,
        R.id.selectable_letter_4, R.id.selectable_letter_5, R.id.selectable_letter_6};
    private static final int SELECTED_PARENT_IDS[] = new int[] {R.id.selected_letter_1, R.id.selected_letter_2, R.id.selected_letter_3,
        R.id.selected_letter_4, R.id.selected_letter_5, R.id.selected_letter_6};

    private Runnable timerRunnable;
    private View gameView;
    private TextView[] columnViews;
    private ImageButton confirmButton;
    private ImageButton clearButton;
    private ImageButton shuffleButton;
    private TextView animatedMsg;
    private Animation animatedMsgAnimation;
    private Animation timesUpAnimation;
    private Animation faceCryingAnimation;
    private Animation faceGrinAnimation;
    private Animation faceSadAnimation;
    private Animation faceSurpriseAnimation;
    private ImageView timesUpView;
    private ImageView faceCryingView;
    private ImageView faceGrinView;
    private ImageView faceSadView;
    private ImageView faceSurpriseView;
    private TextView timeLeftView;
    private TextView scoreView;
    private TextView bonusMultiplierView;
    private LetterButton letterButtons[];
    private ViewGroup selectableLetterParents[];
    private ViewGroup selectedLetterParents[];
    private DelegatingLinearLayout matchedWordsView;
    /**
     * Game time left at the last clock-tick sound, or 0 when none has played since
     * initViewFromGameState.
     */
    private long lastClickEndTime;

    private Typeface letterTypeface;
    /**
     * Rows that fit in one word column; 0 means the column height is not known yet, and word
     * rendering waits until it is.
     */
    private int numWordsPerColumn;
    private Game game;
    /**
     * True once EndOfRoundActivity has been started for the current finished round; a second pass
     * through onNextRoundFinal then starts the next round.
     */
    private boolean startedEndOfRoundActivity;

    /**
     * Starts a fresh activity whose timed flag is read only when no saved game exists.
     */
    static void startGameActivityForNew(final Context parent, final boolean timed) {
        Intent intent = new Intent(parent, GameActivity.class);
        intent.putExtra(EXTRA_IS_TIMED, timed);
        parent.startActivity(intent);
    }

    /**
     * Passes no timed flag, so if no save is found the new game is untimed.
     */
    static void startGameActivityForResume(final Context parent) {
        final Intent intent = new Intent(parent, GameActivity.class);
        parent.startActivity(intent);
    }

    /**
     * Sizes the view arrays and builds the timer runnable before onCreate, which fills the arrays.
     */
    public GameActivity() {
        super();
        columnViews = new TextView[COLUMN_IDS.length];
        // Each run advances the game and redraws the clock, then queues the next run only while a
        // round plays and isn't paused, so pausing ends the chain and resume paths must call
        // queueTimer again.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                game.onTick();
                updateTime();
                if (game.isPlayingRound() && ! game.isPaused()) {
                    queueTimer();
                    int timeLeft = game.getTimeLeft();
                    // Throttles the tick sound to game-time gaps over one second: a sound at 9800
                    // ms left sets the mark, 9300 is skipped (gap 500), and 8700 plays (gap 1100).
                    if (! game.isUntimedMode() && timeLeft <= NEAR_END_TIME &&
                            (lastClickEndTime == 0 || lastClickEndTime - timeLeft > 1000)) {
                        lastClickEndTime = timeLeft;
                        SoundController.playSound(GameActivity.this, R.raw.clock_tick);
                    }
                }
            }
        };
        letterButtons = new LetterButton[LETTER_BUTTON_IDS.length];
        selectableLetterParents = new ViewGroup[LETTER_BUTTON_IDS.length];
        selectedLetterParents = new ViewGroup[LETTER_BUTTON_IDS.length];
        lastClickEndTime = 0;
        numWordsPerColumn = 0;
        startedEndOfRoundActivity = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityHelper.onCreate(this);
        ActivityHelper.setLandscapeIfNotGTV(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        gameView = findViewById(R.id.gameview);
        if (Utils.isGTV(this)) {
            gameView.setBackgroundResource(R.drawable.dialog_gradient_bkg);
        }
        Utils.configureView(gameView);
        // Fills the button, slot and column arrays; initViewFromGameState in onResume relies on
        // them being set.
        initConstantsFromResources();
        confirmButton = (ImageButton) findViewById(R.id.confirm_button);
        clearButton = (ImageButton) findViewById(R.id.clear_button);
        shuffleButton = (ImageButton) findViewById(R.id.shuffle_button);
        timeLeftView = (TextView) findViewById(R.id.time_left);
        scoreView = (TextView) findViewById(R.id.score);
        bonusMultiplierView = (TextView) findViewById(R.id.bonus_multiplier);
        animatedMsg = (TextView) findViewById(R.id.animated_msg);
        faceCryingView = (ImageView) findViewById(R.id.face_crying_view);
        faceGrinView = (ImageView) findViewById(R.id.face_grin_view);
        faceSadView = (ImageView) findViewById(R.id.face_sad_view);
        faceSurpriseView = (ImageView) findViewById(R.id.face_surprise_view);
        timesUpView = (ImageView) findViewById(R.id.times_up_view);
        matchedWordsView = (DelegatingLinearLayout) findViewById(R.id.matched_words_view);
        // Column capacity depends on the view's measured height, so each size change recomputes
        // the rows and redraws the words.
        matchedWordsView.setOnSizeChangedListener(new DelegatingLinearLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                recalcMatchedWordsLayout();
            }
        });

        // Each view gets its own Animation instance from the same resource, so each listener can
        // hide the view it belongs to.
        animatedMsgAnimation = loadAnimationWithAnimationThenGoneListener(R.anim.animated_msg, animatedMsg);
        faceCryingAnimation = loadAnimationWithAnimationThenGoneListener(R.anim.animated_msg, faceCryingView);
        faceGrinAnimation = loadAnimationWithAnimationThenGoneListener(R.anim.animated_msg, faceGrinView);
        faceSadAnimation = loadAnimationWithAnimationThenGoneListener(R.anim.animated_msg, faceSadView);
        faceSurpriseAnimation = loadAnimationWithAnimationThenGoneListener(R.anim.animated_msg, faceSurpriseView);
        timesUpAnimation = loadAnimationWithAnimationThenGoneListener(R.anim.animated_msg, timesUpView);

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) matchedWordsView.getParent();
        horizontalScrollView.setFocusable(false);
    }

    /**
     * Loads the animation and, if it loaded, attaches an AnimationThenGoneListener for the given
     * view; a null animation is returned as is.
     */
    private Animation loadAnimationWithAnimationThenGoneListener(final int animationId, final View view) {
        final Animation animation = AnimationUtils.loadAnimation(this, animationId);
        if (animation != null) {
            animation.setAnimationListener(new AnimationThenGoneListener(view));
        }
        return animation;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        ActivityHelper.onResume(this);
        SoundController.setGameVisible(true);
        Analytics.trackPageView("/gameView");
        // A saved game takes priority over the intent; a round that was paused mid-play resumes
        // here, while the timer itself is queued by initViewFromGameState.
        game = Game.loadFromSave(this);
        if (null != game) {
            Analytics.trackEvent("resumeGame");
            if (game.isPaused() && game.isPlayingRound()) {
                game.resume();
            }
        } else {
            Analytics.trackEvent("newGame");
            boolean timed = getIntent().getBooleanExtra(EXTRA_IS_TIMED, false);
            game = new Game(MAX_WORDS, timed);
            // The new game has no round yet, so a round is started and its start popup shown
            // before the view sync below.
            startNextRound();
        }
        initViewFromGameState();
        enableDisableButtons();
        recalcMatchedWordsLayout();
        ActivityHelper.configureMuteIcon((ImageButton) findViewById(R.id.mute_button));
    }

    /**
     * Pausing before saving stores a stopped clock, so time doesn't run while the activity is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SoundController.setGameVisible(false);
        if (null != game) {
            game.pause();
            game.save(this);
        }
        ActivityHelper.onPause(this);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STARTED_END_OF_ROUND_ACTIVITY_BUNDLE_KEY, startedEndOfRoundActivity);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as true, which makes onNextRoundFinal go straight to startNextRound
        // instead of opening EndOfRoundActivity.
        startedEndOfRoundActivity = savedInstanceState.getBoolean(STARTED_END_OF_ROUND_ACTIVITY_BUNDLE_KEY, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.game_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActivityHelper.configureCommonMenuItems(this, menu);
        return true;
    }

    /**
     * Logs the chosen item's title, then runs the action for known ids; unknown ids fall back to
     * the framework.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        Analytics.trackEvent("menu", item.getTitle().toString(), "");
        int id = item.getItemId();
        if (id == R.id.menu_exit) {
            finish();
        } else if (id == R.id.menu_give_up_option) {
            onGiveUp();
        } else if (id == R.id.menu_pause_option) {
            PauseActivity.startActivity(this);
        } else if (id == R.id.menu_last_word_option) {
            onLastWord();
        } else if (id == R.id.menu_options_option) {
            ActivityHelper.showOptions(this);
        } else if (id == R.id.menu_mute_option) {
            ActivityHelper.toggleSoundMute(this);
            ActivityHelper.configureMuteIcon((ImageButton) findViewById(R.id.mute_button));
        } else if (id == R.id.menu_help_option) {
            HelpActivity.startActivity(this);
        } else if (id == R.id.menu_about_option) {
            ActivityHelper.showAboutInfo(this);
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    /**
     * Ends any running round of the old game before replacing it; no round is started here.
     */
    void newGame(boolean timed) {
        if (game != null) {
            game.endRound();
        }
        game = new Game(MAX_WORDS, timed);
        enableDisableButtons();
        Analytics.trackEvent("newGame");
    }

    /**
     * Does nothing while a round is in progress; otherwise loads round data from the asset pair,
     * using the "-trial" files for the lite version.
     */
    void startNextRound() {
        if (! game.isPlayingRound()) {
            // Resets the hand-off flag so the end of this new round opens EndOfRoundActivity
            // again.
            startedEndOfRoundActivity = false;
            SoundController.playSound(this, R.raw.start);
            try {
                final AssetManager assets = getAssets();
                final String trialSuffix = AppConfig.getInstance().isLiteVersion() ?  "-trial" : "";
                game.startRound(assets.open("games" + trialSuffix + ".dat"), assets.open("games" + trialSuffix + ".idx"));
            } catch (IOException ioc) {
                // An unreadable data file is turned into an unchecked exception, since no round
                // can run without it.
                throw new RuntimeException("Error reading game data", ioc);
            }
            initViewFromGameState();
            showRoundStartPopup();
        }
    }

    /**
     * Shows the round number for two seconds with the game paused, then dismisses it, resumes and
     * queues the timer.
     */
    private void showRoundStartPopup() {
        final Dialog dialog = new Dialog(this, R.style.AndroidGameDialogTheme) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        dialog.setContentView(R.layout.start_round_view);
        TextView roundNumber = (TextView) dialog.findViewById(R.id.round_number);
        roundNumber.setText(String.valueOf(game.getRound()));
        dialog.setOwnerActivity(this);
        Utils.configureView(dialog.findViewById(R.id.root_view));
        game.pause();
        AndroidUtils.show(dialog);
        roundNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                game.resume();
                queueTimer();
                // On the first round on a GTV device the quick help follows the popup;
                // showQuickHelp pauses the game again until it is dismissed.
                if (game.getRound() == 1 && Utils.isGTV(GameActivity.this)) {
                    showQuickHelp();
                }
            }
        }, 2000);
    }

    /**
     * Pauses the game behind a two-second "game over" or "next round" label, then continues to the
     * matching final step.
     */
    private void showRoundEndPopup(final boolean gameOver) {
        final Dialog dialog = new Dialog(this, R.style.AndroidGameDialogTheme) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        dialog.setContentView(R.layout.end_round_popup);
        TextView textView = (TextView) dialog.findViewById(R.id.end_round_popup_text);
        textView.setText(gameOver ? R.string.game_over_label : R.string.next_round_label);
        dialog.setOwnerActivity(this);
        Utils.configureView(dialog.findViewById(R.id.root_view));
        game.pause();
        AndroidUtils.show(dialog);
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (gameOver) {
                    onGameOverFinal();
                } else {
                    onNextRoundFinal();
                }
            }
        }, 2000);
    }

    /**
     * Syncs all views to the current game, then either resumes ticking or, for a finished round,
     * routes to the next-round or game-over flow by isRoundWon.
     */
    private void initViewFromGameState() {
        game.addLetterListener(this);
        game.addGameListener(this);
        List<Letter> letters = game.getAllLetters();
        for (int i = 0; i < letters.size(); ++i) {
            Letter letter = letters.get(i);
            // Assumes the game has no more letters than there are buttons; the i-th letter goes to
            // the i-th button.
            letterButtons[i].setLetter(this, letter);
            letterButtons[i].setVisibility(View.VISIBLE);
            letterButtons[i].setTypeface(letterTypeface);
        }
        positionLetters();
        enableDisableButtons();
        updateScore(null);
        updateBonusMultiplier();
        updateMatchedWords();
        updateTime();
        // Resets the tick-sound throttle so a restored round can sound on its first qualifying
        // tick.
        lastClickEndTime = 0;
        if (game.isPlayingRound()) {
            queueTimer();
        } else {
            if (game.isRoundWon()) {
                onNextRound();
            } else {
                onGameOver();
            }
        }
    }

    /**
     * Removing pending callbacks first keeps at most one timer run queued, so repeated resume
     * paths don't start parallel tick chains and speed up the clock.
     */
    private void queueTimer() {
        Handler handler = AndroidUtils.getHandlerForUI();
        handler.removeCallbacks(timerRunnable);
        handler.postDelayed(timerRunnable, TIMER_DELAY);
    }

    /**
     * The button handlers below accept a null view so the key handlers can reuse them, and they
     * ignore input outside a running round.
     */
    public void onConfirm(View view) {
        if (null != game && game.isPlayingRound()) {
            game.confirmSelectedLetters();
        }
    }

    public void onClear(View view) {
        if (null != game && game.isPlayingRound()) {
            game.clearSelectedLetters();
            SoundController.playSound(this, R.raw.clear);
        }
    }

    public void onShuffle(View view) {
        if (null != game && game.isPlayingRound()) {
            game.shuffleSelectableLetters();
            SoundController.playSound(this, R.raw.shuffle);
        }
    }

    public void onQuickHelp(View view) {
        showQuickHelp();
    }

    /**
     * Pauses a running round while the help dialog is open; its second button opens the full help
     * screen.
     */
    private void showQuickHelp() {
        Dialog dialog = Utils.createDialog(this, R.layout.quick_help_dialog, new Utils.OnDialogClickListener() {
            @Override
            public void onClick(final Dialog dialog, final View button) {
                // noop
            }
        }, new Utils.OnDialogClickListener() {
            @Override
            public void onClick(final Dialog dialog, final View button) {
                HelpActivity.startActivity(GameActivity.this);
            }
        });
        // Resumes only a round that is paused and still playing, so a finished round isn't
        // restarted by closing help.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (game.isPaused() && game.isPlayingRound()) {
                    game.resume();
                    queueTimer();
                }
            }
        });
        if (game.isPlayingRound()) {
            game.pause();
        }
        AndroidUtils.show(dialog);
    }

    public void onMenuButtonClick(View view) {
        openOptionsMenu();
    }

    public void onMuteButtonClick(View view) {
        ActivityHelper.toggleSoundMute(this);
        ActivityHelper.configureMuteIcon((ImageButton) findViewById(R.id.mute_button));
    }

    public void onInfoButtonClick(View view) {
        ActivityHelper.showAboutInfo(this);
    }

    /**
     * Asks for confirmation first; the game gives up only when the dialog's OK button is pressed.
     */
    public void onGiveUp() {
        if (null != game && game.isPlayingRound()) {
            Utils.showDialog(this, R.layout.give_up_dialog, new Utils.OnDialogClickListener() {
                @Override
                public void onClick(Dialog dialog, View button) {
                    Analytics.trackEvent("giveUpOK");
                    game.giveUp();
                }
            }, null);
        }
    }

    public void onLastWord() {
        if (null != game && game.isPlayingRound()) {
            game.useLastWord();
        }
    }

    private void onGameOver() {
        Analytics.trackEvent("gameOver");
        showRoundEndPopup(true);
    }

    /**
     * Hands the finished game to EndOfRoundActivity and finishes, so returning doesn't show this
     * screen again.
     */
    private void onGameOverFinal() {
        EndOfRoundActivity.startActivityForGameOver(this, game, R.string.game_over_label);
        finish();
    }

    private void onNextRound() {
        showRoundEndPopup(false);
    }

    /**
     * First call opens EndOfRoundActivity and sets the flag; when the user returns, onResume
     * reloads the finished round, initViewFromGameState routes back here, and the set flag starts
     * the next round.
     */
    private void onNextRoundFinal() {
        if (! startedEndOfRoundActivity) {
            startedEndOfRoundActivity = true;
            EndOfRoundActivity.startActivity(this, game, R.string.next_round_label);
        } else {
            startNextRound();
        }
    }

    private void onEraseLastLetter() {
        game.eraseLastLetter();
    }

    /**
     * Called by letter buttons and by typed letter keys; the click sound plays even if the game
     * rejects the letter.
     */
    void onLetterSelected(final Letter letter) {
        SoundController.playSound(this, R.raw.click);
        game.onLetterSelected(letter);
    }

    @Override
    public void onLetterChange(LetterListener.LetterEvent event) {
        positionLetters();
        enableDisableButtons();
    }

    /**
     * Moves each button to the selectable or selected row at its letter's position, and only when
     * the parent differs, so unchanged buttons aren't relaid out.
     */
    private void positionLetters() {
        for (LetterButton letterButton : letterButtons) {
            Letter letter = letterButton.getLetter();
            ViewGroup desiredParent;
            if (game.isSelectable(letter)) {
                desiredParent = selectableLetterParents[letter.getPosition()];
            } else {
                desiredParent = selectedLetterParents[letter.getPosition()];
            }
            ViewGroup currentParent = (ViewGroup) letterButton.getParent();
            if (currentParent != desiredParent) {
                // Detaching a view drops its focus, so the focus state is captured first and
                // restored after the move for key and remote navigation.
                boolean isFocused = letterButton.isFocused();
                currentParent.removeView(letterButton);
                desiredParent.addView(letterButton);
                if (isFocused) {
                    letterButton.requestFocus();
                }
            }
        }
    }

    @Override
    public void onGameNotify(GameListener.GameEvent event) {
        GameListener.GameEventType eventType = event.getEventType();
        // Each outcome pairs a face animation or sound with any view refresh it needs; score
        // events carry the increment shown by updateScore.
        if (eventType == GameListener.GameEventType.WORD_MATCHED) {
            faceGrinView.startAnimation(faceGrinAnimation);
            SoundController.playSound(this, R.raw.matched_word);
            updateMatchedWords();
        } else if (eventType == GameListener.GameEventType.WORD_NOT_MATCHED) {
            faceSadView.startAnimation(faceSadAnimation);
            SoundController.playSound(this, R.raw.failed_matched_word);
        } else if (eventType == GameListener.GameEventType.WORD_ALREADY_FOUND) {
            faceSurpriseView.startAnimation(faceSurpriseAnimation);
            SoundController.playSound(this, R.raw.failed_matched_word);
        } else if (eventType == GameListener.GameEventType.SCORE_CHANGED) {
            updateScore(event);
        } else if (eventType == GameListener.GameEventType.BONUS_MULTIPLIER_CHANGED) {
            updateBonusMultiplier();
        } else if (eventType == GameListener.GameEventType.TIME_EXPIRED) {
            timesUpView.startAnimation(timesUpAnimation);
        } else if (eventType == GameListener.GameEventType.COMPLETED_BEFORE_TIME_EXPIRED) {
            faceGrinView.startAnimation(faceGrinAnimation);
        } else if (eventType == GameListener.GameEventType.GAME_OVER) {
            updateOnGameEnd();
            faceCryingView.startAnimation(faceCryingAnimation);
            SoundController.playSound(this, R.raw.game_over);
            // Clearing the selection before the end-of-round flow puts chosen letters back in the
            // selectable row.
            game.clearSelectedLetters();
            onGameOver();
        } else if (eventType == GameListener.GameEventType.PROCEED_TO_NEXT_ROUND) {
            updateOnGameEnd();
            SoundController.playSound(this, R.raw.next_round);
            game.clearSelectedLetters();
            onNextRound();
        }
    }

    /**
     * Confirm needs at least three selected letters, clear needs one, and shuffle needs one
     * selectable letter; all three are disabled when there is no game.
     */
    public void enableDisableButtons() {
        if (game == null) {
            confirmButton.setEnabled(false);
            clearButton.setEnabled(false);
            shuffleButton.setEnabled(false);
        } else {
            int numSelectedLetters = game.getSelectedLetters().size();
            int numSelectableLetters = game.getSelectableLetters().size();

            // Guards against calls made before onCreate has looked up the buttons.
            if (confirmButton != null) {
                confirmButton.setEnabled(numSelectedLetters >= 3);
                clearButton.setEnabled(numSelectedLetters > 0);
                shuffleButton.setEnabled(numSelectableLetters > 0);
            }
        }
    }

    private void updateOnGameEnd() {
        updateMatchedWords();
    }

    /**
     * Lays out the game's possible words top to bottom and then across columns, showing found
     * words and masking the others.
     */
    private void updateMatchedWords() {
        if (0 == numWordsPerColumn) {
            return;
        }
        int wordCount = 0;
        int i;
        // Initial capacity allows six characters plus a newline per row.
        StringBuilder columns[] = new StringBuilder[COLUMN_IDS.length];
        for (i = 0; i < columns.length; ++i) {
            columns[i] = new StringBuilder(7 * numWordsPerColumn);
        }
        List<String> possibleWords = game.getPossibleWords();
        for (String word : possibleWords) {
            boolean matched = game.isMatched(word);
            int length = word.length();
            String text;
            if (matched) {
                text = Utils.padForFont(word);
            } else {
                text = WORD_MASK.substring(0, length);
            }
            // Fills columns in order: with 5 rows per column, word index 12 gives 12 / 5 = 2, the
            // third column.
            int col = wordCount / numWordsPerColumn;
            if (col < columns.length) {
                if (columns[col].length() > 0) {
                    columns[col].append("\n");
                }
                columns[col].append(text);
            }
            ++wordCount;
        }

        // Every column is reset, so columns left without words are cleared of earlier text.
        for (i = 0; i < columns.length; ++i) {
            columnViews[i].setText(columns[i]);
            columnViews[i].invalidate();
            columnViews[i].requestLayout();
        }
        matchedWordsView.invalidate();
        matchedWordsView.requestLayout();
        gameView.invalidate();
        gameView.requestLayout();
    }

    /**
     * Runs on the UI thread asynchronously so it sees the measured height; the count is cleared
     * first so a zero height leaves rendering skipped.
     */
    private void recalcMatchedWordsLayout() {
        AndroidUtils.runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                numWordsPerColumn = 0;
                calcNumWordsPerColumn();
                updateMatchedWords();
            }
        });
    }

    /**
     * Rows per column are the view height divided by one column's line height, at least 1: 300 px
     * over 24 px lines gives 12.
     */
    private void calcNumWordsPerColumn() {
        int height = matchedWordsView.getHeight();
        if (height != 0) {
            TextView view = columnViews[0];
            float charHeight = view.getLineHeight();
            numWordsPerColumn = Math.max(1, (int)(height / charHeight));
        }
    }

    /**
     * A null event, as during initViewFromGameState, updates the total without the floating
     * increment animation.
     */
    private void updateScore(GameListener.GameEvent event) {
        if (event != null) {
            animatedMsg.setText(Utils.padForFont(String.valueOf(event.getScoreIncrement())));
            animatedMsg.startAnimation(animatedMsgAnimation);
        }
        // Groups thousands in the default locale, e.g. 12345 becomes "12,345" in an English
        // locale.
        String formattedScore = new DecimalFormat("#,##0").format(game.getScore());
        scoreView.setText(Utils.padForFont(formattedScore));
    }

    private void updateBonusMultiplier() {
        // A multiplier of 3 shows as "3x".
        String text = new StringBuilder(String.valueOf(game.getBonusMultiplier())).append('x').toString();
        bonusMultiplierView.setText(Utils.padForFont(text));
    }

    /**
     * Shows elapsed time in untimed mode and remaining time otherwise, as minutes and zero-padded
     * seconds.
     */
    private void updateTime() {
        boolean untimed = game.isUntimedMode();
        int milliseconds;
        if (untimed) {
            milliseconds = game.getElapsedTime();
        } else {
            milliseconds = game.getTimeLeft();
        }
        // Seconds round to nearest: 9499 ms gives 9 and 9500 gives 10; half-second parity drives
        // the warning flash.
        int halfSeconds = milliseconds / 500;
        int seconds = (milliseconds + 500) / 1000;

        View statsView = findViewById(R.id.game_view_stats);
        // In the last ten seconds the background alternates each half second: 7400 ms gives
        // halfSeconds 14 (even) and the warning background, 6900 ms gives 13 (odd) and the normal
        // one.
        boolean timeRunningOut = ! untimed && seconds <= 10 && halfSeconds % 2 == 0;
        if (timeRunningOut) {
            statsView.setBackgroundResource(R.drawable.time_running_out_bkg);
        } else {
            statsView.setBackgroundResource(game.isRoundWon() ? R.drawable.goal_met_bkg : R.drawable.solid_dark_bkg);
        }

        // 75 seconds formats as "1:15".
        String timeStr = String.format("%d:%02d", seconds / 60, seconds % 60);
        timeLeftView.setText(Utils.padForFont(timeStr));
    }

    /**
     * Looks up views by the parallel id arrays so that index i of each array refers to the same
     * letter position.
     */
    private void initConstantsFromResources() {
        int i;
        for (i = 0; i < LETTER_BUTTON_IDS.length; ++i) {
            letterButtons[i] = (LetterButton) findViewById(LETTER_BUTTON_IDS[i]);
            selectableLetterParents[i] = (ViewGroup) findViewById(SELECTABLE_PARENT_IDS[i]);
            selectedLetterParents[i] = (ViewGroup) findViewById(SELECTED_PARENT_IDS[i]);

        }
        Fonts fonts = Fonts.getInstance(this);
        letterTypeface = fonts.getLetterTypeface();

        for (i = 0; i < COLUMN_IDS.length; ++i) {
            columnViews[i] = (TextView) findViewById(COLUMN_IDS[i]);
        }
    }

    /**
     * Consumes key-downs for the keys handled on key-up, so default behavior such as Back closing
     * the activity doesn't run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch(keyCode) {
        case KeyEvent.KEYCODE_DEL:
        case KeyEvent.KEYCODE_PERIOD:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_ESCAPE:
            result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // A typed '?' opens quick help whatever its key code.
        if (event.getUnicodeChar() == '?') {
            onQuickHelp(null);
        } else {
            switch(keyCode) {
            case KeyEvent.KEYCODE_DEL:
                onEraseLastLetter();
                break;
            case KeyEvent.KEYCODE_PERIOD:
            case KeyEvent.KEYCODE_SEARCH:
                onClear(null);
                break;
            // Back takes the game's last-word action instead of leaving the screen.
            case KeyEvent.KEYCODE_BACK:
                onLastWord();
                break;
            case KeyEvent.KEYCODE_ENTER:
                onConfirm(null);
                break;
            case KeyEvent.KEYCODE_SPACE:
                onShuffle(null);
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                PauseActivity.startActivity(this);
                break;
            default:
                // Other keys are lowercased and matched against the selectable letters; the first
                // match is selected, and a non-letter or unmatched key goes to the framework.
                char keyChar = (char) event.getUnicodeChar();
                keyChar = Character.toLowerCase(keyChar);
                if ( ! Character.isLetter(keyChar)) {
                    result = super.onKeyUp(keyCode, event);
                    break;
                }
                boolean foundLetter = false;
                for (Letter letter : game.getSelectableLetters()) {
                    if (letter.getLetterChar() == keyChar) {
                        foundLetter = true;
                        onLetterSelected(letter);
                        break;
                    }
                }
                if ( ! foundLetter) {
                    result = super.onKeyUp(keyCode, event);
                }
                break;
            }
        }
        return result;
    }
}

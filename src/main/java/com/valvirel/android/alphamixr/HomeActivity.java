/*
 * Home menu screen that the game returns to between sessions. onCreate sets up the window and
 * kicks off a background news download, and onResume then refreshes the buttons from save and lite
 * state, starts a repeating logo pulse and shows news. Button handlers either open dialogs or
 * start another activity. The new-game path goes through a wipe-save warning when a save exists,
 * then a timed/untimed mode dialog. The `shown` flag and the shared handler tie the logo animation
 * loop to the resumed state, so it stops in onPause and restarts in onResume.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AppConfig;

public class HomeActivity extends Activity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * True only between onResume and onPause; runAnimation checks it, so a run that fires after
     * pausing does nothing and does not reschedule itself.
     */
    private boolean shown = false;
    private final Handler handler = AndroidUtils.getHandlerForUI();

    /**
     * Wraps the runAnimation method so the same Runnable instance can be posted and later removed
     * from the handler by identity.
     */
    private Runnable runAnimation = new Runnable() {
        public void run() {
            runAnimation();
        }
    };

    static void startActivity(Context context) {
        context.startActivity(new Intent(context,
                HomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityHelper.onCreate(this);

        ActivityHelper.setLandscapeIfNotGTV(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        News.checkForNewsInBackground(this);
        Eula.show(this, false);
    }

    /**
     * Rebuilds the layout on a configuration change instead of letting the activity be recreated,
     * so configureViews must run again to restore button visibility and the mute icon on the new
     * views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.home_view);
        configureViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        ActivityHelper.onResume(this);
        shown = true;
        Analytics.trackPageView("/homeView");
        configureViews();
        runAnimation();
        ActivityHelper.showNews(this, false);
        ActivityHelper.nagToBuyFullGame(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.onPause(this);
        shown = false;
        // onResume starts the animation chain again.
        handler.removeCallbacks(runAnimation);
    }

    /**
     * Derives button visibility from two flags. For example, lite with a save hides New Game and
     * shows Resume and Buy; full version with no save shows New Game only. New Game is hidden only
     * in the lite version when a save exists.
     */
    private void configureViews() {
        boolean hasSave = Game.hasSave(this);
        boolean liteVersion = AppConfig.getInstance().isLiteVersion();

        boolean showNewGameButton = !liteVersion || !hasSave;
        View newGameButton = findViewById(R.id.new_game_button);
        newGameButton.setVisibility(showNewGameButton ? View.VISIBLE : View.GONE);

        View resumeGameButton = findViewById(R.id.resume_game_button);
        resumeGameButton.setVisibility(hasSave ? View.VISIBLE : View.GONE);

        View buyFullButton = findViewById(R.id.buy_full_button);
        buyFullButton.setVisibility(liteVersion ? View.VISIBLE : View.GONE);

        ImageButton muteButton = (ImageButton) findViewById(R.id.mute_button);
        ActivityHelper.configureMuteIcon(muteButton);

        View rootView = findViewById(R.id.homeview);
        Utils.configureView(rootView);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActivityHelper.configureCommonMenuItems(this, menu);
        return true;
    }

    /**
     * Records every selection with analytics before dispatching, including items that fall through
     * to the superclass; handled stays true for every item matched here.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        Analytics.trackEvent("menu", item.getTitle().toString(), "");
        int id = item.getItemId();
        if (id == R.id.menu_exit) {
            finish();
        } else if (id == R.id.menu_share_option) {
            ActivityHelper.startShare(this);
        } else if (id == R.id.menu_feedback_option) {
            ActivityHelper.startFeedback(this);
        } else if (id == R.id.menu_news_option) {
            ActivityHelper.showNews(this, true);
        } else if (id == R.id.menu_settings) {
            ActivityHelper.showOptions(this);
        } else if (id == R.id.menu_about_option) {
            ActivityHelper.showAboutInfo(this);
        } else if (id == R.id.menu_eula_option) {
            Eula.show(this, true);
        } else if (id == R.id.menu_more_games_option) {
            MoreGamesActivity.startActivity(this);
        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    public void onBuyFullGameClick(View view) {
        ActivityHelper.startBuyFullGame(this);
    }

    /**
     * An existing save must be confirmed for deletion before the mode dialog appears, so starting
     * a new game never silently overwrites it.
     */
    public void onNewGameClick(View view) {
        if (Game.hasSave(this)) {
            showNewGameWipeOutWarningDialog();
        } else {
            showNewGameModeDialog();
        }
    }

    private void showNewGameWipeOutWarningDialog() {
        Utils.showDialog(this, R.layout.new_game_wipe_warn_dialog, new Utils.OnDialogClickListener() {
            public void onClick(Dialog dialog, View view) {
                // The save is deleted before the mode dialog opens, so cancelling that second
                // dialog still leaves no save.
                Game.deleteSave(HomeActivity.this);
                showNewGameModeDialog();
            }
        }, null);
    }

    /**
     * Timed always starts a game; untimed starts one only in the full version, while in lite it
     * opens the buy dialog and the description text is swapped to match.
     */
    private void showNewGameModeDialog() {
        Utils.OnDialogClickListener timedListener = new Utils.OnDialogClickListener() {
            public void onClick(Dialog dialog, View view) {
                startGame(true);
            }
        };
        final boolean liteVersion = AppConfig.getInstance().isLiteVersion();
        Utils.OnDialogClickListener untimedListener;
        if (liteVersion) {
            untimedListener = new Utils.OnDialogClickListener() {
                public void onClick(Dialog dialog, View view) {
                    ActivityHelper.showBuyFullDialog(HomeActivity.this);
                }
            };
        } else {
            untimedListener = new Utils.OnDialogClickListener() {
                public void onClick(Dialog dialog, View view) {
                    startGame(false);
                }
            };
        }
        Dialog dialog = Utils.createDialog(this, R.layout.new_game_dialog,
                timedListener, untimedListener);

        if (liteVersion) {
            TextView description = (TextView) dialog.findViewById(R.id.untimed_description);
            description.setText(R.string.new_game_dialog_untimed_info_lite);
        }

        AndroidUtils.show(dialog);
    }

    /**
     * Finishing here, as for resume and high scores, removes the home screen from the back stack;
     * help and options leave it in place.
     */
    private void startGame(boolean timed) {
        GameActivity.startGameActivityForNew(this, timed);
        finish();
    }

    public void onResumeGameClick(View view) {
        GameActivity.startGameActivityForResume(this);
        finish();
    }

    public void onHighScoresClick(View view) {
        HighScoresActivity.startActivity(this);
        finish();
    }

    public void onOptionsClick(View view) {
        ActivityHelper.showOptions(this);
    }

    public void onHelpClick(View view) {
        HelpActivity.startActivity(this);
    }

    public void onMenuButtonClick(View view) {
        openOptionsMenu();
    }

    public void onMuteButtonClick(View view) {
        ActivityHelper.toggleSoundMute(this);
        ImageButton muteButton = (ImageButton) findViewById(R.id.mute_button);
        ActivityHelper.configureMuteIcon(muteButton);
    }

    public void onInfoButtonClick(View view) {
        ActivityHelper.showAboutInfo(this);
    }

    /**
     * Each run builds a 200 ms grow to 125% around the centre, delayed by 5000 ms, followed by a
     * 200 ms shrink back, and reposts itself. With the 15000 ms repost the pulse restarts every 15
     * s while the activity is resumed.
     */
    private void runAnimation() {
        if (shown) {
            int msDelayToRunAnimation = 5000;
            Animation growTheLogo = new ScaleAnimation(1, 1.25f, 1, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            growTheLogo.setZAdjustment(ScaleAnimation.ZORDER_TOP);
            growTheLogo.setStartOffset(msDelayToRunAnimation);
            growTheLogo.setDuration(200);
            growTheLogo.setInterpolator(new AccelerateDecelerateInterpolator());

            Animation shrinkTheLogo = new ScaleAnimation(1.25f, 1, 1.25f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shrinkTheLogo.setDuration(200);
            shrinkTheLogo.setInterpolator(new AccelerateDecelerateInterpolator());

            View titleLogo = findViewById(R.id.title_logo);
            ViewAnimationUtils.startAnimationSequence(titleLogo, Animation.INFINITE, growTheLogo, shrinkTheLogo);

            // Schedule the next run; it stops once the activity is no longer shown.
            int msDelayBetweenAnimations = msDelayToRunAnimation + 10000;
            handler.postDelayed(runAnimation, msDelayBetweenAnimations);
        }
    }
}

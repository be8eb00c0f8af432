/*
 * Static helpers shared by the game's activities, so there are no instances. onResume starts an
 * analytics session and applies the saved sound settings, and onPause ends that session, so
 * activities should call them as a pair. The other methods are UI actions that activities call:
 * the buy-full-game prompt, feedback and share intents, the news, options and about dialogs, and
 * mute handling. The nag timer and the theme list are static state shared by every caller.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AppConfig;

public class ActivityHelper {
	
	private static final String TAG = ActivityHelper.class.getSimpleName();
	/**
	 * The order must match the entries of the options theme spinner, because a spinner position is
	 * used directly as an index into this array, in both directions.
	 */
	private static final String[] THEMES = new String[] { Constants.PREF_VALUE_THEME_CLASSIC, Constants.PREF_VALUE_THEME_PLAYFUL };

	/**
	 * Time of the last nag in epoch milliseconds, kept for the life of the process. It starts at
	 * 0, so the first nag only records the time and shows nothing.
	 */
	private static long lastNagTime;
	
	private ActivityHelper() {
		// no-op
	}
	
	public static void onCreate(Activity context) {
		// no-op
	}
	
	public static void onResume(Context context) {
		
		Analytics.startSession(context, AppConfig.getInstance().getAnalyticsId());
		SoundController.configureSoundFromPrefs(context);
		
	}
	
	public static void onPause(Context context) {

		Analytics.endSession(context);
		
	}
	
	/**
	 * Catches any exception, not only a missing activity, and only logs it, so a device with no
	 * market app gets no visible feedback.
	 */
	public static void startBuyFullGame(Context context) {

		Analytics.trackPageView("/buyFullGame");
		
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.valvirel.android.alphamixr"))); 
		}
		catch (Exception e) {
			Log.e(TAG, "Cannot open market", e);
		}
		
	}
	
	/**
	 * Lite builds only. For example, the first call sets lastNagTime and shows nothing; with
	 * checkInterval true, a call one hour later does nothing; a call two or more hours after the
	 * first shows the dialog and restarts the interval. With checkInterval false, every call after
	 * the first shows the dialog.
	 */
	public static void nagToBuyFullGame(Context context, boolean checkInterval) {
		
		if(AppConfig.getInstance().isLiteVersion()) {
			long nagDiff = System.currentTimeMillis() - lastNagTime;
			
			if(!checkInterval || nagDiff >= 2 * DateUtils.HOUR_IN_MILLIS) {
				// A lastNagTime of 0 means no nag has been recorded yet, so the dialog is skipped
				// the first time.
				if(lastNagTime > 0) {
					showBuyFullDialog(context);
				}

				lastNagTime = System.currentTimeMillis();
			}
		}
		
	}
	
	public static void showBuyFullDialog(final Context context) {
		// The click listener sends the user to the market listing; the dialog has no second
		// listener.
		Utils.showDialog(context, R.layout.buy_full_dialog,
				new Utils.OnDialogClickListener() {
					@Override
					public void onClick(Dialog dialog, View clickedView) {
						ActivityHelper.startBuyFullGame(context);
					}
				},
				null);
	}
	
	public static void startFeedback(Context context) {

		// The target URI comes from a string resource, so the address can be changed without
		// touching code. The subject names the Free or Full edition and the app version.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(context.getText(R.string.feedback_email).toString()));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Syrious Scramble Feedback - " 
				+ (AppConfig.getInstance().isLiteVersion() ? "Free" : "Full")
				+ " - Application Version: " + Utils.getAppVersion(context));
		intent.putExtra(Intent.EXTRA_DONT_KILL_APP, true);

		try {
			// Only a missing email handler is caught; it leads to a short toast.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Unable start feedback. Try again later.", Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * With alwaysShow true, the dialog always appears and falls back to a fixed message when there
	 * is no news. With false, News.getUpdatedNews decides, and a null result means no dialog and
	 * no analytics event.
	 */
	public static void showNews(Activity context, boolean alwaysShow) {
		String html;
		
		if(alwaysShow) {
			html = News.getLastNews(context);
			
			if(html == null) {
				html = "There is no news currently. Please check back later";
			}
		}
		else {
			html = News.getUpdatedNews(context);
		}
		
		if(html != null) {
			Analytics.trackEvent("doShowNews", "alwaysShow", String.valueOf(alwaysShow));
			
			Dialog dialog = Utils.createDialog(context, R.layout.news_dialog, null, null);
			
			WebView webView = (WebView)dialog.findViewById(R.id.news_web_view);
			webView.loadData(html, "text/html", "UTF-8");
			
			AndroidUtils.show(dialog);
		}
		
	}
	
	public static void startShare(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "Check out a fun and addicting game called Syrious Scramble. You can get it from the Android Market by clicking here: http://games.example/app/market.html.");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Syrious Scramble Game");
		intent.putExtra(Intent.EXTRA_DONT_KILL_APP, true);

		try {
			context.startActivity(Intent.createChooser(intent, context.getText(R.string.share_title)));
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Unable to share. Try again later.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fills the dialog from the current settings; nothing is saved until its confirm button runs
	 * onConfirmSettingsChange.
	 */
	public static void showOptions(final Activity context) {
		Analytics.trackPageView("/options");
		
		Dialog dialog = Utils.createDialog(
				context,
				R.layout.options_view,
				new Utils.OnDialogClickListener() {
					@Override
					public void onClick(Dialog dialog, View clickedView) {
						onConfirmSettingsChange(context, dialog);
					}
				},
				null);
		
		SeekBar volumeSetting = (SeekBar)dialog.findViewById(R.id.volume_setting);
		volumeSetting.setProgress(SoundController.getVolumeForLinearSlider());
		
		String theme = Utils.getTheme(context);
		Spinner themeSpinner = (Spinner)dialog.findViewById(R.id.theme_spinner);
		
		// If the stored theme matches no entry, no selection is made and the spinner keeps its
		// layout default.
		for(int i=0; i<THEMES.length; i++) {
			if(THEMES[i].equals(theme)) {
				themeSpinner.setSelection(i);
			}
		}
		
		AndroidUtils.show(dialog);
	}
	
	/**
	 * The volume is saved on every confirm. The theme is written only when it differs from the
	 * stored one, so confirming without changes doesn't reload fonts or show the notice.
	 */
	private static void onConfirmSettingsChange(Activity context, Dialog dialog) {
		// volume
		SeekBar volumeSetting = (SeekBar)dialog.findViewById(R.id.volume_setting);
		SoundController.setVolumeFromLinearSlider(volumeSetting.getProgress());
		SoundController.saveSoundConfiguration(context);
		
		// theme
		Spinner themeSpinner = (Spinner)dialog.findViewById(R.id.theme_spinner);
		
		int newThemeIndex = themeSpinner.getSelectedItemPosition();
		// -1 means the spinner has no selection, in which case the theme is left as it is.
		if(newThemeIndex != -1) {
			String oldTheme = Utils.getTheme(context);
			
			SharedPreferences prefs = Utils.getPreferences(context);
			String newTheme = THEMES[newThemeIndex];
			
			if(!newTheme.equals(oldTheme)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(Constants.PREF_KEY_THEME, newTheme);
				editor.commit();
				
				// Fonts are reloaded right away, but the dialog tells the user that the theme
				// takes effect on the next screen.
				Fonts.getInstance(context).onConfigChanged(context);
				
				Utils.showSimpleTextDialog(
						context, 
						R.string.theme_changed, 
						R.string.theme_next_screen);
			}
		}
		
		
		
	}
	
	/**
	 * Flips the mute state and saves it, but doesn't refresh any icon; callers must reconfigure
	 * their menu or button afterwards.
	 */
	public static void toggleSoundMute(Context context) {
		SoundController.setMuted(!SoundController.isMuted());
		SoundController.saveSoundConfiguration(context);

	}
	
	public static void configureCommonMenuItems(Context context, Menu menu) {
		MenuItem muteItem = menu.findItem(R.id.menu_mute_option);
		
		if(muteItem != null) {
			// The item shows the action that a tap would perform, so a muted state shows the
			// volume icon and the unmute title.
			if(SoundController.isMuted()) {
				muteItem.setIcon(R.drawable.ic_volume);
				muteItem.setTitle(R.string.menu_unmute);
			}
			else {
				muteItem.setIcon(R.drawable.ic_volume_off);
				muteItem.setTitle(R.string.menu_mute);
			}
		}
		
		MenuItem item = menu.findItem(R.id.menu_exit);
		
		if(item != null) {
			// The exit item is always made visible when the menu has one.
			item.setVisible(true);
		}

	}
	
	public static void configureMuteIcon(ImageButton imageButton) {
		
		// A null button is ignored, so screens without a mute button can still call this.
		if(imageButton != null) {
			if(SoundController.isMuted()) {
				imageButton.setImageResource(R.drawable.muted_button);
			}
			else {
				imageButton.setImageResource(R.drawable.unmuted_button);
			}
		}
		
	}
	
	public static void showAboutInfo(Context context) {
		String edition = AppConfig.getInstance().isLiteVersion() ? "Free" : "Full";
		String version = Utils.getAppVersion(context);
		String format = context.getResources().getString(R.string.about_format);
		// The about_format resource must take two string arguments: the edition first and then the
		// version.
		String aboutText = String.format(format, edition, version);
		Analytics.trackEvent("doAbout", "about", "");
		
		Utils.showSimpleTextDialog(context, 
				context.getResources().getString(R.string.menu_about),
				aboutText, 
				null);
	}
	
	/**
	 * Forces landscape orientation, except on Google TV.
	 */
	public static void setLandscapeIfNotGTV(Activity activity) {
		if(!Utils.isGTV(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}

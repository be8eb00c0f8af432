package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AndroidViewUtils;
import com.valvirel.android.kage.util.FilteredLog;

import java.lang.reflect.Method;

/**
 * Utilities
 */
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Callback used by showDialog
	 */
	public interface OnDialogClickListener {
		/**
		 * Called when dialog button clicked
		 *
		 * @param dialog
		 *            the source dialog whose button was clicked
		 * @param buttonView
		 *            the button view
		 */
		void onClick(Dialog dialog, View buttonView);
	}

	/**
	 * Retrieves the app version.
	 *
	 * @return a version string from the AndroidManifest, "2.?.?" if not found.
	 */
	static String getAppVersion(final Context context) {
		// This is returned unchanged if the package lookup throws NameNotFoundException.
		String retVal = "2.?.?";

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			retVal = info.versionName;
		} catch (NameNotFoundException e) {
			// Do nothing.
		}

		return retVal;
	}

	/**
	 * Convenience method that returns current location (approximate)
	 *
	 * @param context
	 *            activity to access (e.g. MainActivity)
	 * @return the location or null if not available
	 */
	static Location getLastKnownLocation(final Context context) {
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_COARSE);

		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Passing true considers only enabled providers; the result is null when none match coarse
		// accuracy.
		String provider = manager.getBestProvider(crit, true);
		if (provider == null) {
			// No provider configured
			return null;
		}

		// This can still be null when the provider has no cached fix.
		return manager.getLastKnownLocation(provider);
	}

	/**
	 * Returns the shared preferences.
	 * 
	 * @param context
	 *            the context
	 * @return the shared preferences
	 */
	public static SharedPreferences getPreferences(final Context context) {
		// Every preference in this class lives in one private file; renaming it would lose all
		// saved settings.
		return context.getSharedPreferences(
				Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the last provided highscore name, if any.
	 * 
	 * @param context
	 *            the context
	 * @return the last provided highscore name, or the empty string
	 */
	public static String getLastHighScoreName(final Context context) {
		// Returns the empty string until setLastHighScoreSettings has stored a name.
		return getPreferences(context).getString(Constants.PREF_KEY_LAST_HIGH_SCORE_NAME, "");
	}

	/**
	 * Returns the flag indicating if highscore should be submitted to global
	 * board by default. Actual user option may vary.
	 * 
	 * @param context
	 *            the context
	 * @return the flag
	 */
	public static boolean getLastHighScoreSubmitToGlobalFlag(
			final Context context) {
		// Defaults to true when nothing has been saved yet.
		return getPreferences(context).getBoolean(
				Constants.PREF_KEY_LAST_HIGH_SCORE_SUBMIT_GLOBAL_FLAG, true);
	}

	/**
	 * Returns the flag indicating if user's location should be included with
	 * highscore by default. Actual user option may vary.
	 * 
	 * @param context
	 *            the context
	 * @return the flag
	 */
	public static boolean getLastHighScoreSubmitLocationFlag(
			final Context context) {
		// Defaults to true when nothing has been saved yet.
		return getPreferences(context).getBoolean(
				Constants.PREF_KEY_LAST_HIGH_SCORE_SUBMIT_LOCATION_FLAG, true);
	}

	/**
	 * Updates the last highscore information.
	 * 
	 * @param context
	 *            the context
	 * @param lastHighScoreName
	 *            winner name
	 * @param isSubmitToGlobal
	 *            flag indicating if highscore should be submitted to global
	 *            board by default.
	 * @param isSubmitLocation
	 *            flag indicating if user's location should be included with
	 *            highscore by default.
	 */
	public static void setLastHighScoreSettings(final Context context,
			final String lastHighScoreName, final boolean isSubmitToGlobal,
			final boolean isSubmitLocation) {
		SharedPreferences sp = getPreferences(context);
		Editor edit = sp.edit();
		edit.putString(Constants.PREF_KEY_LAST_HIGH_SCORE_NAME, lastHighScoreName);
		edit.putBoolean(Constants.PREF_KEY_LAST_HIGH_SCORE_SUBMIT_GLOBAL_FLAG, isSubmitToGlobal);
		edit.putBoolean(Constants.PREF_KEY_LAST_HIGH_SCORE_SUBMIT_LOCATION_FLAG, isSubmitLocation);
		// commit() writes synchronously on the calling thread and stores all three values in one
		// edit.
		edit.commit();
	}

	// Returns true if the app is unlocked.
	public static boolean isUnlocked(final Context context) {
		// Stays false until something stores true under this key.
		return getPreferences(context).getBoolean(Constants.PREF_KEY_UNLOCKED, false);
	}
	
	public static String getTheme(final Context context) {
		// Returns the classic theme when no theme has been saved.
		return getPreferences(context).getString(Constants.PREF_KEY_THEME, Constants.PREF_VALUE_THEME_CLASSIC);
	}

	/**
	 * Shows indeterminate progress dialog
	 */
	public static ProgressDialog showIndeterminateProgressDialog(
			Context context, int messageStringId) {
		// Returning false keeps the search key from opening search on top of the progress dialog.
		ProgressDialog dialog = new ProgressDialog(context) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		dialog.setIndeterminate(true);
		// Because the dialog cannot be cancelled, the back key does not close it; the caller must
		// dismiss the returned dialog.
		dialog.setCancelable(false);
		dialog.setMessage(context.getString(messageStringId));
		AndroidUtils.show(dialog);
		return dialog;
	}

	/**
	 * Configure the view hierarchy rooted at the given view.
	 * 
	 * For now this disables hardware acceleration for Google TV & custom fonts.
	 * 
	 * @param view
	 *            the root view to configure
	 */
	public static void configureView(View view) {
		if (isGTV(view.getContext())) {
			// Disable hardware acceleration for GTV
			disableHardwareAcceleration(view);
		}

		// Set default typeface
		AndroidViewUtils.setTypefacesOnViewTree(view, Fonts.getInstance(
				view.getContext()).getDefaultTypeface());
	}

	/**
	 * Disables hardware acceleration for this view, via reflection.
	 */
	public static void disableHardwareAcceleration(View view) {
		try {
			// Both the constant and setLayerType are looked up by reflection. If either is absent
			// on the running platform, the lookup throws, and the catch below logs it and leaves
			// the view unchanged.
			int layerTypeSoftware = (Integer) View.class.getField(
					"LAYER_TYPE_SOFTWARE").get(null);

			// View.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
			Method m = View.class.getMethod("setLayerType", int.class,
					Paint.class);

			m.invoke(view, layerTypeSoftware, null);
			Log.d(TAG, "Hardware Acceleration disabled on view" + view);

		} catch (Exception e) {
			FilteredLog.e(TAG, "Exception disabling hardwareAcceleration", e);
		}
	}

	/**
	 * Shows a dialog.
	 * <p>
	 * The 'ok' button is assumed to have id=R.id.button1. The 'cancel'
	 * button if any is assumed to have id=R.id.button2. Either button
	 * can be absent.
	 * 
	 * @param context
	 *            the context
	 * @param layoutId
	 *            the resource id of the layout
	 * @param okListener
	 *            callback when ok button is clicked
	 * @param cancelListener
	 *            callback when cancel button is clicked (if any)
	 */
	public static void showDialog(Context context, int layoutId,
			OnDialogClickListener okListener, OnDialogClickListener cancelListener) {
		// Uses R.id.button1 for ok and R.id.button2 for cancel.
		showDialog(context, layoutId, R.id.button1, R.id.button2, okListener,
				cancelListener);
	}

	/**
	 * Shows a dialog.
	 * 
	 * @param context
	 *            the context
	 * @param layoutId
	 *            the resource id of the layout
	 * @param okButtonId
	 *            the id of the ok button if any (or -1)
	 * @param cancelButtonId
	 *            the id of the cancel button if any (or -1)
	 * @param okListener
	 *            callback when ok button is clicked
	 * @param cancelListener
	 *            callback when cancel button is clicked (if any)
	 */
	public static void showDialog(Context context, int layoutId,
			int okButtonId, int cancelButtonId,
			OnDialogClickListener okListener, OnDialogClickListener cancelListener) {
		Dialog dialog = createDialog(context, layoutId, okButtonId,
				cancelButtonId, okListener, cancelListener);
		AndroidUtils.show(dialog);
	}

	/**
	 * Creates a dialog.
	 * <p>
	 * The 'ok' button is assumed to have id=R.id.button1. The 'cancel'
	 * button if any is assumed to have id=R.id.button2. Either button
	 * can be absent.
	 * 
	 * @param context
	 *            the context
	 * @param layoutId
	 *            the resource id of the layout
	 * @param okListener
	 *            callback when ok button is clicked
	 * @param cancelListener
	 *            callback when cancel button is clicked (if any)
	 */
	public static Dialog createDialog(Context context, int layoutId,
			OnDialogClickListener okListener, OnDialogClickListener cancelListener) {
		// Uses R.id.button1 for ok and R.id.button2 for cancel.
		return createDialog(context, layoutId, R.id.button1, R.id.button2,
				okListener, cancelListener);
	}

	/**
	 * Creates a dialog.
	 * 
	 * @param context
	 *            the context
	 * @param layoutId
	 *            the resource id of the layout
	 * @param okButtonId
	 *            the id of the ok button if any (or -1)
	 * @param cancelButtonId
	 *            the id of the cancel button if any (or -1)
	 * @param okListener
	 *            callback when ok button is clicked
	 * @param cancelListener
	 *            callback when cancel button is clicked (if any)
	 */
	public static Dialog createDialog(final Context context, int layoutId,
			int okButtonId, int cancelButtonId,
			final OnDialogClickListener okListener,
			final OnDialogClickListener cancelListener) {

		final Dialog dialog = new Dialog(context, R.style.AndroidGameDialogTheme) {
			@Override
			public boolean onSearchRequested() {
				// Ignore the search key
				return false;
			}
		};
		// The owner activity is set only when the context is an Activity; any other context leaves
		// the dialog without an owner.
		if (context instanceof Activity) {
			dialog.setOwnerActivity((Activity) context);
		}

		// The content view must be set before findViewById, or the button lookups return null.
		dialog.setContentView(layoutId);
		// An id that is not in the layout (e.g. -1) yields null, and that button is simply left
		// without a listener.
		View okButton = dialog.findViewById(okButtonId);
		if (okButton != null) {
			// The ok button gets initial focus, so key or D-pad input lands on it first.
			okButton.requestFocus();
			// Set dialog button listener
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The dialog is dismissed before the callback runs, so the callback sees it
					// already dismissed and can open another dialog.
					dialog.dismiss();
					if (okListener != null) {
						okListener.onClick(dialog, v);
					}
				}
			});
		}
		View cancelButton = dialog.findViewById(cancelButtonId);
		if (cancelButton != null) {
			// Set dialog button listener
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					dialog.dismiss();
					if (cancelListener != null) {
						cancelListener.onClick(dialog, v);
					}
				}
			});
		}
		// The layout must contain R.id.root_view; configureView calls getContext() on the view it
		// gets, so a missing root view throws a NullPointerException.
		configureView(dialog.findViewById(R.id.root_view));
		return dialog;
	}

	/**
	 * Shows a simple text dialog e.g. for error messages. The content view will
	 * be R.layout.simple_text_dialog. It will contain view ids #dialog_title
	 * (TextView) and #dialog_text (also TextView)
	 * 
	 * @param context
	 *            the Context (must also be WindowContext e.g. an activity)
	 * @param titleStringResourceId
	 *            the title string or -1
	 * @param textStringResourceId
	 *            the text string or -1
	 * @return the dialog
	 */
	public static Dialog showSimpleTextDialog(Context context,
			int titleStringResourceId, int textStringResourceId) {
		return showSimpleTextDialog(context, titleStringResourceId,
				textStringResourceId, null);
	}

	/**
	 * Shows a simple text dialog e.g. for error messages. The content view will
	 * be R.layout.simple_text_dialog. It will contain view ids #dialog_title
	 * (TextView) and #dialog_text (also TextView)
	 * 
	 * @param context
	 *            the Context (must also be WindowContext e.g. an activity)
	 * @param titleStringResourceId
	 *            the title string or -1
	 * @param textStringResourceId
	 *            the text string or -1
	 * @param okListener
	 *            handler when OK button clicked (optional)
	 * @return the dialog
	 */
	public static Dialog showSimpleTextDialog(Context context,
			int titleStringResourceId, int textStringResourceId,
			OnDialogClickListener okListener) {
		// Only the ok button is given a callback. A cancel button in this layout would still
		// dismiss the dialog, but nothing is called back.
		Dialog dialog = Utils.createDialog(context,
				R.layout.simple_text_dialog, okListener, null);
		// simple_text_dialog must contain both TextViews, or the setText calls below throw a
		// NullPointerException.
		TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
		// -1 means no title and leaves the view blank instead of resolving a resource.
		if (titleStringResourceId == -1) {
			title.setText("");
		} else {
			title.setText(titleStringResourceId);
		}
		if (textStringResourceId == -1) {
			text.setText("");
		} else {
			text.setText(textStringResourceId);
		}
		AndroidUtils.show(dialog);
		return dialog;
	}

	/**
	 * Shows a simple text dialog e.g. for error messages.
	 * 
	 * @param context
	 *            the Context (must also be WindowContext e.g. an activity)
	 * @param title
	 *            the title string or null
	 * @param text
	 *            the text string or null
	 * @param okListener
	 *            handler when OK button clicked (optional)
	 * @return the dialog
	 */
	public static Dialog showSimpleTextDialog(final Context context,
			final String title, final String text,
			final OnDialogClickListener okListener) {
		Dialog dialog = Utils.createDialog(context,
				R.layout.simple_text_dialog, okListener, null);
		TextView textTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView textText = (TextView) dialog.findViewById(R.id.dialog_text);
		// A null title or text leaves that view blank.
		if (title == null) {
			textTitle.setText("");
		} else {
			textTitle.setText(title);
		}
		if (text == null) {
			textText.setText("");
		} else {
			textText.setText(text);
		}
		AndroidUtils.show(dialog);
		return dialog;
	}

	/**
	 * Pads a string with a space on each side for the font
	 */
	public static String padForFont(String string) {
		// For example, "ABC" becomes " ABC ".
		return " " + string + " ";
	}

	/**
	 * Returns true if running on Android Google TV device
	 */
	public static boolean isGTV(Context context) {
		// The value comes from a boolean resource, so it depends on which resource variant the
		// device loads.
		return context.getResources().getBoolean(R.bool.is_gtv);
	}

}

package com.valvirel.android.kage.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AppConfig;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.HttpAccessor;
import com.valvirel.android.kage.util.JSONArrayWrapper;
import com.valvirel.android.kage.util.JSONObjectWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rotates among ad views built from a JSON config, showing one at a time, and only updates while
 * attached, window-visible, started and with the screen on.
 */
public class AdMediatorView extends FrameLayout {

	static final String LOG_TAG = "AdMediatorView";
	
	private static final boolean LOGD = true;
	
	/**
	 * Match checksum in configuration to activate newly added views 
	 * and remove old ones after a configuration change. 
	 */
	private static final String CHECKSUM_KEY = "checksum";
	
	private static final String AD_CONFIG_FILE_NAME = "adconfig";
	
	/** Update ad display at this rate, ms. */
	private static final long UPDATE_INTERVAL = 5 * 1000;

	/** 
	 * Ignore ads that have not been prepared (downloaded) after this time, ms.
	 */
	private static final long UNPREPARED_AD_INTERVAL = 10 * 1000;
	
	/**
	 * Frequency of Checking for new ad config on the web, ms.
	 */
	private static final long CONFIG_CHECK_FREQUENCY = 60 * 60 * 1000;
	
	/** Currently loaded ad configuration. The download's callback clears it on its own thread. */
	private volatile JSONObjectWrapper config;
	
	/** 
	 * Compared against JSON config checksum. When changes, old views are dropped
	 * and new ones are inflated.
	 */
	private int configChecksum;

	/** The ad views inflated from specified ad configuration */
	private AdProvider[] providers = new AdProvider[0];
	
	/** 
	 * The currently active provider - set by {@link #displayNextProvider()}.
	 * Cleared when configuration changes.
	 */
	private AdProvider currentProvider;
	
	/** Index of {@link #currentProvider}. {@link #checkForConfigChange} sets to -1 */
	private int currentProviderIdx;

	/** 
	 * Time the currently active ad was displayed, in uptimeMillis. 
	 */
	private long currentAdDisplayedAt;

	/** Set while a config download is in progress, so we don't start another. */
	private volatile boolean httpActive;
	
	private int adWidth;
	private int adHeight;
	
	/** The layout we use when the view is visible */
	private LinearLayout.LayoutParams visibleLayoutParams;

	public AdMediatorView(Context context) {
		super(context);

		// The slot is a fixed 320x50 dip banner, converted to pixels for this display.
		adWidth = AndroidUtils.convertDipsToPixels(context, 320);
		adHeight = AndroidUtils.convertDipsToPixels(context, 50);
		visibleLayoutParams = new LinearLayout.LayoutParams(adWidth, adHeight);
		visibleLayoutParams.gravity = Gravity.CENTER;
		setLayoutParams(visibleLayoutParams);

		final int defaultAdDrawable = AppConfig.getInstance().getDefaultAdDrawable();
		if (defaultAdDrawable != -1) {
			// This is only shown if there are no ad views.
			setBackgroundDrawable(context.getResources().getDrawable(defaultAdDrawable));
		}
	}

	/**
	 * Broadcast Intents that make us stop updating the ads. If both happen,
	 * we will start/stop ads more than once.
	 */
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AdMediatorView.this.onReceiveBroadcast(context, intent);
		}
	};

	
	@Override
	protected void onAttachedToWindow() {
		// Called when added to a screen, not when becomes visible.
		super.onAttachedToWindow();

		FilteredLog.d(LOG_TAG, "onAttachedToWindow: " + this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered here and unregistered in onDetachedFromWindow, so each attach has exactly one
		// matching unregister.
		getContext().registerReceiver(intentReceiver, intentFilter);

		startUpdatingAds();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Called when removed from a screen.
		super.onDetachedFromWindow();
		
		FilteredLog.d(LOG_TAG, "onDetachedFromWindow: " + this);

		// Cleared before updateRunningState so that pending update messages are removed once the
		// view leaves the screen.
		viewVisible = false;
		getContext().unregisterReceiver(intentReceiver);
		updateRunningState();
	}

	/**
	 * Ads are updated only while the window is visible.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		FilteredLog.d(LOG_TAG, "onWindowVisibilityChanged: " + this);
		
		viewVisible = (visibility == View.VISIBLE);
		updateRunningState();
	}
	
	/** See: {@link #onWindowVisibilityChanged(int)}. */
	private boolean viewVisible;
	
	/** See {@link #onReceiveBroadcast}. */
	private boolean userPresent = true;
	
	private void onReceiveBroadcast(Context context, final Intent intent) {
		final String action = intent.getAction();
		FilteredLog.d(LOG_TAG, "onReceiveBroadcast: action=" + action + " view=" + this);
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			userPresent = false;
			updateRunningState();
		}
		else if (Intent.ACTION_SCREEN_ON.equals(action) ||
			Intent.ACTION_USER_PRESENT.equals(action) ) {
			userPresent = true;
			updateRunningState();
		}
	}

	/** See {@link #startUpdatingAds()}. */
	private boolean updaterStarted = false;
	
	/** Indicates the we want to keep updating the ads. */
	public void startUpdatingAds() {
		updaterStarted = true;
		updateRunningState();
	}
	
	/** Stops updating the ads. */
	public void stopUpdatingAds() {
		updaterStarted = false;
		updateRunningState();
	}

	/** 
	 * Send/remove message from queue.
	 */
	private void updateRunningState() {
		// We consider our view "running" only when it is visible.
		// While attached==false the view is never visible.
		// 
		final boolean runIfTrue = viewVisible && updaterStarted && userPresent;
		// Messages are sent or removed only when the running state changes, so repeated calls
		// never start a second chain of update messages.
		if (runIfTrue != updaterRunning) {
			if (runIfTrue) {
				// The first update runs at once; later ones are posted from handleMessage every
				// UPDATE_INTERVAL.
				Message msg = updateHandler.obtainMessage(FLIP_MSG);
				updateHandler.sendMessage(msg);
			}
			else {
				updateHandler.removeMessages(FLIP_MSG);
			}
			updaterRunning = runIfTrue;
		}
		FilteredLog.d(LOG_TAG, "updateRunning() viewVisible=" + viewVisible + 
			", updaterStarted=" + updaterStarted + 
			", userPresent=" + userPresent + 
			", updaterRunning=" + updaterRunning + 
			" view=" + this);
	}
	/** Currently sending regular ad update messages? */
	private boolean updaterRunning = false;
	
	/** Message id of the periodic ad update. */
	private final int FLIP_MSG = 1;
	
	/** Repeats every {@link #UPDATE_INTERVAL} to update the ad, while visible. */
	private final Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message already queued when updating stops does nothing and does not post another.
			if (msg.what == FLIP_MSG && updaterRunning) {
				update();
				sendMessageDelayed(obtainMessage(FLIP_MSG), UPDATE_INTERVAL);
			}
		}
	};
	
	public boolean isUpdatingAds() {
		return updaterStarted;
	}
	
	public int getAdWidth() {
		return adWidth;
	}

	public int getAdHeight() {
		return adHeight;
	}

	private void update() {
		// Any failure is logged and swallowed so the handler keeps posting the next update.
		try {
			subUpdate();
		}
		catch (Exception e) {
			FilteredLog.e(LOG_TAG, "Exception during Ad update:", e);
		}
	}
	
	private void subUpdate() {
		JSONObjectWrapper adConfig = getAdConfig();
		if (adConfig == null) {
			FilteredLog.d(LOG_TAG, "no config yet");
			return;
		}
		// Must run before the provider count is checked, since it may rebuild providers from the
		// new config.
		boolean configChanged = checkForConfigChange(adConfig);
		
		if (providers.length == 0) {
			FilteredLog.e(LOG_TAG, "Config specifies zero providers");
			return;
		}
		
		// Roll through ad network views every n seconds.
		//
		final long now = SystemClock.uptimeMillis();
		final long displayLife = now - currentAdDisplayedAt;
		// displayTime is in seconds, e.g. 30 gives 30000 ms. With no current provider this is 0,
		// and the first test already picks a provider.
		final long adCycleMillis = (currentProvider != null) ? currentProvider.getDisplayTime() * 1000 : 0;
		if (currentProvider == null ||
			configChanged ||
			(displayLife >= adCycleMillis) ||
			( (!currentProvider.isAdPrepared()) && displayLife >= UNPREPARED_AD_INTERVAL) ) {
			displayNextProvider();
		}
	}

	private void displayNextProvider() {
		final int numProviders = providers.length;
		int index;
		// -1 is set by checkForConfigChange after a rebuild. With a single provider, index 0 is
		// the same provider, which is shown again with a new ad.
		if (currentProviderIdx < 0 || numProviders == 1) {
			// Either no providers have been displayed yet, or configuration changed,
			// so start with index 0.
			//
			index = 0;
		}
		else if (numProviders == 2) {
			// Toggles between 0 and 1.
			index = 1 ^ currentProviderIdx; 	// index = next one
		}
		else {
			// Choose one other than the last one we displayed.
			//
			index = 1 + new Random().nextInt(numProviders - 2);
			index = (currentProviderIdx + index) % numProviders;
		}
		final AdProvider provider = providers[index];
		// A new ad is requested and the display timer restarts, also when the provider stays.
		setAdView(provider);
		currentProvider = provider;
		currentProviderIdx = index;
		currentAdDisplayedAt = SystemClock.uptimeMillis();
	}

	/**
	 * Show a new view by un-hiding it. Hide the old view. Request a new ad.
	 * @param newProvider
	 */
	private void setAdView(final AdProvider newProvider) {
		FilteredLog.d(LOG_TAG, "Setting ad view from provider " + newProvider + " prepared=" + newProvider.isAdPrepared());
		// The new provider is asked for a fresh ad each time it becomes the shown one.
		newProvider.requestNewAd(getContext());
		for (AdProvider p : providers) {
			p.getAdView().setVisibility(
				(p == newProvider) ? View.VISIBLE : View.GONE);
		}
		newProvider.getAdView().bringToFront();
		invalidate();
	}
	
	/**
	 * Instantiate an {@link AdProvider} subclass from the String class name, 
	 * prepare it with the specified configuration and add its view.
	 * @param className
	 * @return the AdProvider.
	 */
	public AdProvider createAdProvider(JSONObjectWrapper providerConfig, String className) {
		AdProvider provider = null;
		String configId = providerConfig.getString("id", "unknownconfig");
		try {
			@SuppressWarnings("unchecked")
			Class<AdProvider> adProviderClass = (Class<AdProvider>) Class.forName(className);
			provider = adProviderClass.newInstance();
		}
		catch (Exception e) {
			FilteredLog.e(LOG_TAG, "createAdProvider:", e);
			provider = new NullAdProvider();
		}	
		
		provider.prepareAdView(getContext(), providerConfig, configId);
		final View adView = provider.getAdView();
		FilteredLog.d(LOG_TAG, "Adding view: " + adView.getClass().getName());
		// All views start visible; setAdView later hides all but the chosen one.
		adView.setVisibility(View.VISIBLE);
		addView(adView);
		return provider;
	}
	
	/**
	 * Create ad views if config has changed.
	 * @param adConfig
	 * @return true if config changed. 
	 */
	private boolean checkForConfigChange(JSONObjectWrapper adConfig) {
		boolean configChanged = false;

		// Add Providers if configuration has changed.
		//
		final int newChecksum = adConfig.getInt(CHECKSUM_KEY, 0);
		if (configChecksum != newChecksum) {
			configChecksum = newChecksum;
			configChanged = true;
			FilteredLog.d(LOG_TAG, "Config changed - Removing all views.");
			// Old provider views are dropped before the new ones are added. The index -1 makes
			// displayNextProvider start at 0.
			removeAllViews();
			currentProvider = null;
			currentProviderIdx = -1;  // special value
			
			final JSONArrayWrapper providersArray = adConfig.getJSONArrayWrapper("providers");
			final int len = providersArray.length();
			List<AdProvider> providerList = new ArrayList<AdProvider>(len);
			for (int i = 0; i < len; i++) {
				final JSONObjectWrapper providerConfig = providersArray.getJSONObjectWrapper(i);
				
				// Entries are active unless marked "active": false. Inactive ones create no view
				// or provider.
				final boolean active = providerConfig.getBoolean("active", true);
				if (active) {
					String className = providerConfig.getString("class", null);
					if (className == null) {
						className = NullAdProvider.class.getName();
					}
					final AdProvider provider = createAdProvider(providerConfig, className);
					// Display time is in seconds and defaults to 30.
					provider.setDisplayTime(providerConfig.getInt("displayTime", 30));
					provider.setConfig(providerConfig);
					providerList.add(provider);
				}
			}
			providers = providerList.toArray(new AdProvider[providerList.size()]);
		}
		return configChanged;
	}

	/** 
	 * Get ad config from local file. Starts a background download when the
	 * file is older than {@link #CONFIG_CHECK_FREQUENCY}.
	 * @return cached ad configuration.
	 */
	private JSONObjectWrapper getAdConfig() {
		long now = System.currentTimeMillis();
		final long whenChecked = AndroidUtils.getFileTimestamp(getContext(), AD_CONFIG_FILE_NAME);
		// The file's timestamp decides when to refresh. The download rewrites the file and clears
		// the cached config, so the next update reads it again.
		if (now - whenChecked > CONFIG_CHECK_FREQUENCY) {
			getConfigInBackground();
		}
		if (config == null) {
			// Read previously downloaded ad config from file.
			String text = AndroidUtils.readFromFile(getContext(), AD_CONFIG_FILE_NAME);
			if (text != null) {
				FilteredLog.d(LOG_TAG, "Config=" + text);
				try {
					config = new JSONObjectWrapper(new JSONObject(text));
					// Store config by checksum of its file text.
					config.put(CHECKSUM_KEY, text.hashCode()); 
				} catch (JSONException e) {
					FilteredLog.d(LOG_TAG, "getAdConfig", e);
				}
			}
		}
		return config;
	}
	
	/**
	 * Get ad config from server and write it to the local file.
	 */
	private void getConfigInBackground() {
		// httpActive is volatile so a clear made by the completion callback is seen here. It
		// allows only one download at a time.
		if (httpActive) {
			return;
		}
		FilteredLog.d(LOG_TAG, "Attempting to retrieve config...");
		httpActive = true;
		final HttpAccessor httpAccessor = new HttpAccessor();
		httpAccessor.writeToFileInBackground(getContext(), AppConfig.getInstance().getAdvertisingConfigUrl(), AD_CONFIG_FILE_NAME, 
			new Runnable() {
				@Override
				public void run() {
					httpActive = false;
					config = null;
					final int status = httpAccessor.getLastStatusCode();			
					FilteredLog.d(LOG_TAG, "Config retrieval done. status=" + status);
				}
			});
	}
	
	/**
	 * Read keywordList from the provider's config object and
	 * return a randomly chosen keyword string.
	 * @param providerConfig
	 * @return a keyword, or "game" if the list is empty.
	 */
	public static String getRandomKeywords(JSONObjectWrapper providerConfig) {
		final JSONArrayWrapper keywordList = providerConfig.getJSONArrayWrapper("keywordList");
		final int len = keywordList.length();
		// "game" is also the result when the chosen entry cannot be read as a string.
		if (len == 0) {
			return "game";
		}
		else {
			int i = new Random().nextInt(len);
			return keywordList.getString(i, "game");
		}
	}
}

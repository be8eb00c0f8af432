/*
 * A full-screen interstitial screen that hosts an AdMediatorView in its layout. It offers two
 * buttons: one to go and buy the full game and one to continue, and both close the screen.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.valvirel.android.kage.ads.AdMediatorView;

public class AdViewActivity extends Activity {

	private static final String TAG = AdViewActivity.class.getSimpleName();
	
	static void startActivity(Context context) {
		Log.d(TAG, "startActivity()");
		
        Intent intent = new Intent(context, AdViewActivity.class);
        context.startActivity(intent);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate()");
    	
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// The orientation is set before super.onCreate so that the screen is created in landscape.
    	ActivityHelper.setLandscapeIfNotGTV(this);
    	
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.ad_view);
    	
    	Utils.configureView(findViewById(R.id.ad_view));

    	// Create the Ad mediator
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ad_view_parent);
        // The mediator view is added in code rather than in the layout, and it takes focus so that
        // it can receive key input.
        AdMediatorView amv = new AdMediatorView(this);
        amv.setFocusable(true);
        amv.setFocusableInTouchMode(true);
        amv.requestFocus();

        mainLayout.addView(amv);

    }
    
    /**
     * Opens the market listing first and then closes this screen, so the user returns to the
     * previous screen.
     */
    public void onRemoveAds(View v) {
    	ActivityHelper.startBuyFullGame(this);
    	finish();
    }

    public void onContinue(View v) {
    	finish();
    }

}

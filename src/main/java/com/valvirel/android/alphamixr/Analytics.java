/*
 * Wraps Flurry session and event calls behind one static flag. startSession opens the session
 * once, then reports install state and build details, and endSession closes it. Every tracking
 * call is ignored unless a session is open, so events sent before onResume or after onPause are
 * dropped.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.valvirel.android.kage.util.AndroidUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Tracks sessions and events through Flurry.
 */
public class Analytics {
	
	private static final String LOG_TAG = Analytics.class.getSimpleName();
	
    
	/**
	 * Guards against starting a second session and gates every tracking method.
	 */
	private static boolean analyticsEnabled = false;
	
    private Analytics() {
    }
    
    public static void startSession(Context context, String analyticsId) {
		if(!analyticsEnabled) {
			analyticsEnabled = true;
			
			// The id must hold exactly two pipe-separated parts, for example "A|B", which gives
			// the Flurry id "A". Any other count throws.
			String[] ids = analyticsId.split("\\|");
			
			if(ids.length != 2) {
				throw new RuntimeException("Bad analyticsId: " + analyticsId);
			}
			
			String flurryId = ids[0];
			@SuppressWarnings("unused")
			String admobId = ids[1];

	        FlurryAgent.onStartSession(context, flurryId);
	        
	        trackBuildInfo(context);
			
		}
    }
    
    private static void trackBuildInfo(Context context) {
    	String appVersion = AndroidUtils.getAppVersionName(context, "?.?");
    	
    	trackInstall(context, appVersion);
    	trackEvent("stateInfo", "appVersion", appVersion);
    	
        // Reports each public static field of Build as an event keyed by the field's name.
        // Instance fields are skipped because get(null) needs a static field, and TIME is skipped
        // on purpose.
        for(Field field : Build.class.getFields()) {
        	if((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC) {
        		continue;
        	}
        	
        	String key = field.getName();
        	
        	if("TIME".equals(key)) {
        		// skip these elements
        		continue;
        	}
        	
        	String value = "?";
        	
        	try {
                // If a value can't be read, or is null, the exception is swallowed and the event
                // records "?".
                value = field.get(null).toString();
        	}
        	catch (Exception e) {
        	}
        	
        	trackEvent("buildInfo", key, value);
        }

    }
    
    private static void trackInstall(Context context, String appVersion) {
        // A separate preferences file stores the last version that was reported.
        SharedPreferences prefs = context.getSharedPreferences("install", Context.MODE_PRIVATE	);
        String lastKnownVersion = prefs.getString("last_known_version", null);
        
        // No stored version means a first install. The same version returns without any events,
        // and a different version counts as an update. Both new and updated installs also log
        // newOrUpdatedInstall and then store the version, so each version is reported once.
        if(lastKnownVersion == null) {
        	trackEvent("newInstall", appVersion, "");
        }
        else if(lastKnownVersion.equals(appVersion)) {
        	return;
        }
        else {
        	trackEvent("updatedInstall", appVersion, "");
        }
        
        // update install
    	trackEvent("newOrUpdatedInstall", appVersion, "");
    	
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_known_version", appVersion);
        edit.commit();

    }
    
    public static void flush() {
    }

    public static void endSession(Context context) {
		// The flag is cleared after the session ends, so a later startSession can open a new one.
		if(analyticsEnabled) {
			flush();
	        FlurryAgent.onEndSession(context);
			analyticsEnabled = false;
		}
    }
    
	public static void trackPageView(String url) {
		if(analyticsEnabled) {
	        FlurryAgent.onEvent("pageView", Collections.singletonMap("url", url));
		}
	}
	
	/**
	 * Returns "encoding-error" if UTF-8 is reported as unsupported.
	 */
	private static final String urlEncode(String value) {
		String eValue = "encoding-error";
		
		try {
			eValue = URLEncoder.encode(value, "UTF-8"); 
		}
		catch (UnsupportedEncodingException e) {
		}
		
		return eValue;
	}
	
	public static void trackEvent(String eventName) {
		if(analyticsEnabled) {
			FlurryAgent.onEvent(eventName);
		}
	}

	public static void trackEvent(String eventName, String key1, String value1) {
		if(analyticsEnabled) {
			FlurryAgent.onEvent(eventName, Collections.singletonMap(key1, value1));
		}
	}

}

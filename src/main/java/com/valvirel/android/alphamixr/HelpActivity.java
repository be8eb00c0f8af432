/*
 * Shows a bundled HTML help page full screen in a WebView, picking a separate page when
 * Utils.isGTV reports true, and closes when onContinue is invoked.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class HelpActivity extends Activity 
{
    public static void startActivity(final Context context)
    {
        final Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        // Window features have to be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ActivityHelper.setLandscapeIfNotGTV(this);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_view);    
        
        final WebView webView = (WebView)findViewById(R.id.help_web_view);
        // Example: with isGTV true the page html/help_gtv.html is loaded from assets, otherwise
        // html/help.html.
        final String suffix = Utils.isGTV(this) ? "_gtv" : "";
        final String helpUrl = "file:///android_asset/html/help" + suffix + ".html";
        webView.loadUrl(helpUrl);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.trackPageView("/help");
    }

    /**
     * Public and taking a View, so a layout can name it as an onClick handler.
     */
    public void onContinue(View v)
	{
	    finish();
	}
}

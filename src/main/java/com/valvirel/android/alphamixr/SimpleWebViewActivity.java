/*
 * Base activity that builds its own view in code: a vertical layout with a web view above a
 * full-width close button. Subclasses call the three-argument onCreate from their own onCreate,
 * passing the page address and button label.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class SimpleWebViewActivity extends Activity {

    private LinearLayout layout;

    protected void onCreate(Bundle savedInstanceState, String url, String buttonLabel) {
        super.onCreate(savedInstanceState);
        // This runs before setContentView, which is the point by which window features must be
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The page and Back button
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Weight 1 makes the web view take all height left after the button, which keeps only its
        // wrapped height and stays pinned at the bottom.
        WebView webView = new WebView(this);
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linLayoutParam.weight = 1.0f;
        webView.setLayoutParams(linLayoutParam);
        WebSettings webSetting = webView.getSettings();
        webSetting.setBuiltInZoomControls(false);
        webSetting.setJavaScriptEnabled(true);
        layout.addView(webView);

        Button backButton = new Button(this);
        backButton.setText(buttonLabel);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layout.addView(backButton);

        webView.loadUrl(url);

        setContentView(layout);
    }

    /**
     * Returns null until the three-argument onCreate has run.
     */
    protected View getRootView() {
        return layout;
    }
}

/*
 * Displays a word's Wiktionary entry in a web view. For a search intent it puts the query in the
 * title and loads the wiki page for the percent-encoded word. The progress indicator is hidden
 * once a page finishes loading.
 */
package com.valvirel.android.alphamixr.wiktionary;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valvirel.android.alphamixr.R;

/**
 * Shows the Wiktionary page of the word given as the search query.
 */
public class WiktionaryLookupActivity extends Activity {
    private static final String WIKTIONARY_URL = "https://en.m.wiktionary.org/wiki/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wiktionary_lookup);

        final View progress = findViewById(R.id.progress);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Nothing makes the indicator visible again, so it stays hidden for any later
                // navigation inside the web view.
                progress.setVisibility(View.GONE);
            }
        });

        Intent intent = getIntent();
        // Any other intent action loads no page.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String word = intent.getStringExtra(SearchManager.QUERY);
            ((TextView) findViewById(R.id.title)).setText(word);
            // Uri.encode escapes spaces and reserved characters, including '/', so a multi-word
            // query stays one path segment.
            webView.loadUrl(WIKTIONARY_URL + Uri.encode(word));
        }
    }
}

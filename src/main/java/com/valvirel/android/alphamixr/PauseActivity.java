/*
 * Pause overlay screen in the same landscape and view setup as the other screens. Its continue
 * handler finishes it, returning to the activity beneath.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class PauseActivity extends Activity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PauseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityHelper.setLandscapeIfNotGTV(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pause_view);

        View rootView = findViewById(R.id.pause_view);
        Utils.configureView(rootView);
    }

    /**
     * Closes only this activity; whatever started it is resumed underneath.
     */
    public void onContinue(View view) {
        finish();
    }
}

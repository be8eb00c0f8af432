/*
 * Entry activity that installs the app-wide exception handler, then on its first resume
 * immediately starts the home screen and finishes, so it never stays on the back stack.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class LaunchActivity extends Activity {
    static void startActivity(Context context) {
        context.startActivity(new Intent(context, LaunchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        UncaughtExceptionHandler.install();
        UncaughtExceptionHandler.initFromContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        HomeActivity.startActivity(this);
        // Finishing right after starting HomeActivity means pressing back from the home screen
        // does not return here.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

/*
 * Shows a fixed web page in SimpleWebViewActivity with a button that closes it.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MoreGamesActivity extends SimpleWebViewActivity {
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, MoreGamesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "http://studio.example/common/moregames.html", "Back");
    }
}

/*
 * Checks the launch path under Robolectric: the manifest's launcher intent starts LaunchActivity,
 * which finishes at once and starts HomeActivity, and home shows the licence dialog until it is
 * accepted. Refusing the licence instead finishes home.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherOpensHomeWithTheEulaUntilItIsAccepted() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        // Starting the app has left the app's own UncaughtExceptionHandler as the JVM-wide default
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);

        // The cast fails the test if the launcher started anything other than HomeActivity.
        HomeActivity home = (HomeActivity) Screens.follow(launcher);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(home.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        assertTrue(shadowOf(eula).getMessage().toString().contains("Licence Agreement"));
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper, so the dismissal shows before
        // the asserts.
        Screens.idle(0);
        assertFalse(eula.isShowing());
        assertFalse(home.isFinishing());

        // Clears the remembered dialogs, so a null below means the second start showed no dialog
        // at all.
        ShadowAlertDialog.reset();
        Screens.start(HomeActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheEulaClosesTheApp() {
        HomeActivity home = Screens.start(HomeActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle(0);
        assertTrue(home.isFinishing());
    }
}

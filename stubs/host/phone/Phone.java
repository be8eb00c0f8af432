/*
 * Plays the phone's part for the README's start command: under Robolectric it starts the app from
 * the manifest's launcher activity, follows each activity that one starts, then prints the texts on
 * the screen it ends on (and on any dialog over it) and saves a screenshot to target/screen.png.
 * With -Dtaps=id,id,... it then taps those views (or menu items) by their id names, in the dialog on
 * top if there is one, letting the clock run 2.5 s after each, and shows where it ends.
 * The phone is held in landscape, as the app asks. The studio's servers are stood in for by StudioServer.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Phone {
    /** The first dialog shown over the current activity. */
    private static int firstDialog;

    @Test
    public void start() throws Exception {
        StudioServer server = StudioServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = follow(null, intent);
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                System.out.println("phone: tap " + tap);
                int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (tap.startsWith("menu_")) {
                    Menu menu = new RoboMenu(activity);
                    activity.onCreateOptionsMenu(menu);
                    activity.onPrepareOptionsMenu(menu);
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
                } else if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
                    dialog.findViewById(id).performClick();
                } else {
                    activity.findViewById(id).performClick();
                }
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
                activity = follow(activity, shadowOf(activity).getNextStartedActivity());
            }
            System.out.println("phone: screen of " + activity.getClass().getSimpleName());
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(firstDialog, ShadowDialog.getShownDialogs().size())) {
                if (dialog.isShowing()) {
                    System.out.println("phone: dialog over it");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("phone: screenshot target/screen.png");
        } finally {
            server.stop();
        }
    }

    /** Starts the intent's activity and those it starts in turn; without one, stays where it is. */
    private static Activity follow(Activity activity, Intent intent) throws Exception {
        while (intent != null) {
            firstDialog = ShadowDialog.getShownDialogs().size();
            System.out.println("phone: starting " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Thread.sleep(500); // background downloads
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Plays the phone's part for the README's start command: under Robolectric it starts the app from
 * the manifest's launcher activity and each activity started after it, stacked as a phone stacks
 * them, then prints the texts on the screen on top (and on any dialog over it) and saves a
 * screenshot to target/screen.png. With -Dtaps=id,id,... it first taps those views (or menu items)
 * by their id names, in the dialog on top if there is one, letting the clock run 3 s after each;
 * id=n picks item n of a list or spinner, x:y touches the screen at that point, and a bare number
 * lets the clock run that many seconds, and launch taps the app's icon again.
 * The phone is held in landscape, as the app asks. The studio's servers are stood in for by StudioServer.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Phone {
    /** The activities started and not finished, the one on screen first, as a phone stacks them. */
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** For each of them, the first dialog shown over it. */
    private static final Map<Activity, Integer> firstDialog = new HashMap<>();

    @Test
    public void start() throws Exception {
        StudioServer server = StudioServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(launch);
            settle();
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                System.out.println("phone: tap " + tap);
                if (tap.equals("launch")) { // an open app only comes to the front
                    if (stack.isEmpty()) {
                        context.startActivity(launch);
                        settle();
                    }
                    continue;
                }
                Activity activity = stack.peek().get();
                String[] pick = tap.split("=");
                int id = activity.getResources().getIdentifier(pick[0], "id", activity.getPackageName());
                Dialog dialog = null; // the one on top
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    dialog = shown.isShowing() ? shown : dialog;
                }
                if (tap.matches("\\d+")) {
                    ShadowLooper.idleMainLooper(Integer.parseInt(tap), TimeUnit.SECONDS);
                } else if (tap.contains(":")) {
                    touch(activity.getWindow().getDecorView(), tap.split(":"));
                } else if (tap.startsWith("menu_")) {
                    Menu menu = new RoboMenu(activity);
                    activity.onCreateOptionsMenu(menu);
                    activity.onPrepareOptionsMenu(menu);
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
                } else if (pick.length > 1) {
                    ((AdapterView<?>) activity.findViewById(id)).setSelection(Integer.parseInt(pick[1]));
                } else if (dialog != null && find(dialog.getWindow().getDecorView(), pick[0]) != null) {
                    find(dialog.getWindow().getDecorView(), pick[0]).performClick();
                } else {
                    activity.findViewById(id).performClick();
                }
                Thread.sleep(500); // background downloads
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
                settle();
            }
            if (stack.isEmpty()) {
                System.out.println("phone: the app closed");
                return;
            }
            Activity activity = stack.peek().get();
            System.out.println("phone: screen of " + activity.getClass().getSimpleName());
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (Dialog dialog : dialogs.subList(firstDialog.get(activity), dialogs.size())) {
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

    /**
     * Starts the activities asked for, in the order asked, each over the last, then pauses, stops
     * and destroys those that finished; the one that comes back on top is resumed. Repeats until
     * none is asked for.
     */
    private static void settle() throws Exception {
        List<Intent> started = new ArrayList<>();
        do {
            started.clear();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, intent); // handed back last first
            }
            ActivityController<? extends Activity> top = stack.peek();
            List<Activity> fresh = new ArrayList<>();
            for (Intent intent : started) {
                if (intent.getComponent() == null) {
                    System.out.println("phone: hands to another app " + intent.getAction() + " " + intent.getDataString());
                    continue;
                }
                if (!stack.isEmpty()) {
                    stack.peek().pause();
                }
                System.out.println("phone: starting " + intent.getComponent().getClassName());
                int dialogsBefore = ShadowDialog.getShownDialogs().size();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                stack.push(controller.setup());
                firstDialog.put(controller.get(), dialogsBefore);
                controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // shown
                fresh.add(controller.get());
                Thread.sleep(500); // background downloads
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            }
            ActivityController<? extends Activity> resumed = stack.peek();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) { // it leaves the screen and is destroyed
                    (controller == resumed ? controller.pause() : controller).stop().destroy();
                    stack.remove(controller);
                }
            }
            if (!stack.isEmpty() && stack.peek() != top && !fresh.contains(stack.peek().get())) {
                System.out.println("phone: back to " + stack.peek().get().getClass().getName());
                stack.peek().resume();
                firstDialog.put(stack.peek().get(), ShadowDialog.getShownDialogs().size());
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            }
        } while (!started.isEmpty());
    }

    /** The view of that id name, the app's or else the system's (as on its dialogs' buttons). */
    private static View find(View root, String name) {
        Resources res = root.getResources();
        View view = root.findViewById(res.getIdentifier(name, "id", root.getContext().getPackageName()));
        return view != null ? view : root.findViewById(res.getIdentifier(name, "id", "android"));
    }

    private static void touch(View screen, String[] point) {
        float x = Float.parseFloat(point[0]);
        float y = Float.parseFloat(point[1]);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) view);
            String shown = page.getLastLoadDataWithBaseURL() != null ? page.getLastLoadDataWithBaseURL().data
                    : page.getLastLoadData() != null ? page.getLastLoadData().data : page.getLastLoadedUrl();
            System.out.println("  [WebView] " + String.valueOf(shown).replaceAll("(?s)<style.*?</style>|<[^>]*>", " ")
                    .replaceAll("\\s+", " "));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

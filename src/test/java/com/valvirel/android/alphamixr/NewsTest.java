/*
 * Tests the news dialog. Home downloads news from a StudioServer to a private file and shows it
 * once on a later resume. Picking News from the options menu shows it again, or shows a no-news
 * message when nothing was downloaded. newsShown reads the HTML loaded into the latest dialog's
 * WebView.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Window;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private StudioServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String newsShown() {
        WebView page = Screens.latestDialog().findViewById(R.id.news_web_view);
        return shadowOf(page).getLastLoadData().data;
    }

    /** Picks News in Home's options menu (the real one, from its menu resource). */
    private static void pickNewsFromTheMenu(HomeActivity home) {
        // Idling lets the news dialog appear before it is read.
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_news_option, 0);
        Screens.idle(0);
    }

    @Test
    public void homeShowsNewNewsOnceAndTheMenuShowsItAgain() throws Exception {
        server = StudioServer.start();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        File download = home.get().getFileStreamPath("news");
        // Home saves the download to its private file "news"; the test waits for that file to
        // appear.
        assertTrue(Screens.waitFor(download::exists));
        // The expected text is the page the server serves, read from the stub host's files.
        String news = new String(Files.readAllBytes(Paths.get("stubs/host/files/news.html")), StandardCharsets.UTF_8);

        home.pause().resume();
        // The first resume after the download shows the news.
        assertEquals(news, newsShown());
        Dialog shown = Screens.latestDialog();
        home.pause().resume();
        // A further resume opens no new dialog, so the news is shown only once.
        assertSame(shown, Screens.latestDialog());

        pickNewsFromTheMenu(home.get());
        // The menu opens a fresh dialog with the same news.
        assertNotSame(shown, Screens.latestDialog());
        assertEquals(news, newsShown());
    }

    @Test
    public void withNoNewsDownloadedTheMenuSaysThereIsNone() {
        // No server is started, so no news has been downloaded.
        HomeActivity home = Screens.start(HomeActivity.class);
        pickNewsFromTheMenu(home);
        assertEquals("There is no news currently. Please check back later", newsShown());
    }
}

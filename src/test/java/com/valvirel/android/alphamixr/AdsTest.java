/*
 * Robolectric tests of the ad screen's mediator view. The first starts a local studio server and
 * makes the window visible so the mediator begins updating. It waits for the downloaded ad config,
 * then follows the rotation between the web ad, the AdMob view and an empty view by advancing the
 * looper clock, and checks that a tap on the web ad opens its link. The second writes a config
 * with only an AdMob provider and counts calls on that view's listener. The @After hook stops the
 * server if a test started it.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdListener;
import com.google.ads.AdView;
import com.valvirel.android.kage.ads.AdMediatorView;

import java.io.OutputStream;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Stays null in the test that starts no server, which is why stopServer checks it.
     */
    private StudioServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The one ad view the mediator shows; it hides the others. */
    private static View shownAd(ViewGroup mediator) {
        // Fails when more than one child is visible, and returns null when none is.
        View shown = null;
        for (int i = 0; i < mediator.getChildCount(); i++) {
            if (mediator.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertNull("two ads shown", shown);
                shown = mediator.getChildAt(i);
            }
        }
        return shown;
    }

    @Test
    public void theMediatorRotatesTheConfiguredAdsAndTheWebAdOpensItsLink() throws Exception {
        server = StudioServer.start();
        AdViewActivity screen = Screens.start(AdViewActivity.class);
        AdMediatorView mediator = (AdMediatorView) ((ViewGroup) screen.findViewById(R.id.ad_view_parent)).getChildAt(0);
        // Robolectric attaches the window but never reports it visible, as the window manager would,
        // so the mediator waits; it starts updating once told the window is shown.
        assertFalse(screen.getFileStreamPath("adconfig").exists());
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        Screens.idle(0);
        // Its first update, at once, starts the config download; the next, 5 s later, reads it.
        assertTrue(Screens.waitFor(screen.getFileStreamPath("adconfig")::exists));
        Screens.idle(5000);
        // The three children are the web page, the AdMob view and the empty view that the rotation
        // below passes through.
        assertEquals(3, mediator.getChildCount());
        WebView page = (WebView) shownAd(mediator);
        assertEquals("http://games.example/app/ad.html", shadowOf(page).getLastLoadedUrl());

        Screens.idle(20000); // the page's displayTime
        assertTrue(shownAd(mediator) instanceof AdView);
        Screens.idle(10000); // AdMob leaves no ad here, so it gives way once 10 s unprepared
        assertSame(View.class, shownAd(mediator).getClass());
        Screens.idle(10000); // and so does the empty view
        // The rotation wraps back to the same WebView instance, so each ad view is kept between
        // turns rather than rebuilt.
        assertSame(page, shownAd(mediator));

        Screens.touch(page, 5, 5);
        Intent click = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("http://games.example/app/market.html", click.getDataString());
    }

    @Test
    public void aSingleAdIsAskedForAgainOnceItStaysUnfilled() throws Exception {
        // Written before the screen starts; this test starts no server.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("adconfig", 0)) {
            out.write("{ \"providers\": [ { \"class\": \"com.valvirel.android.kage.ads.AdMobProvider\", \"pubId\": \"ID\" } ] }".getBytes("UTF-8"));
        }
        AdViewActivity screen = Screens.start(AdViewActivity.class);
        ViewGroup mediator = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.ad_view_parent)).getChildAt(0);
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        Screens.idle(0);
        // A one-element array, so the proxy lambda can increment a count it captures.
        int[] answers = {0};
        ((AdView) shownAd(mediator)).setAdListener((AdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdListener.class}, (proxy, method, args) -> answers[0]++));
        // After 10 s without being filled, the single ad is asked again; the proxy counts every
        // listener call, and exactly one is expected.
        Screens.idle(10000);
        assertEquals(1, answers[0]);
    }
}

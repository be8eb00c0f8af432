/*
 * Starts HomeActivity through setup before each test and picks its menu items with
 * Screens.chooseMenuItem. The tests check the dialog, intent or web page each item opens, the EULA
 * prompt shown at start, and the analytics log lines written on resume.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void startHome() {
        // setup runs the activity through resume, so the EULA dialog is already showing when a
        // test begins.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @Test
    public void aboutNamesTheFreeEditionAndTheVersion() {
        Screens.chooseMenuItem(home, R.id.menu_about_option);
        TextView text = Screens.latestDialog().findViewById(R.id.dialog_text);
        assertEquals("AlphaMixr (Free)\nVersion 2.0.0", text.getText().toString());
    }

    @Test
    public void shareOffersAChoiceOfAppsToSendTheTextWith() {
        Screens.chooseMenuItem(home, R.id.menu_share_option);
        // Share goes through a chooser; the actual send intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://games.example/app/market.html"));
    }

    @Test
    public void feedbackWritesAMailNamingTheEditionAndVersion() {
        Screens.chooseMenuItem(home, R.id.menu_feedback_option);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@games.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Feedback - Free - Application Version: 2.0.0"));
    }

    @Test
    public void moreGamesShowsTheStudioPage() {
        Screens.chooseMenuItem(home, R.id.menu_more_games_option);
        // Screens.follow yields the activity that Home started.
        MoreGamesActivity more = (MoreGamesActivity) Screens.follow(home);
        // The WebView is the first child of the first view under the content root.
        ViewGroup page = (ViewGroup) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://studio.example/common/moregames.html",
                shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void theEulaCanBeReadAgainAndRefusingItAsksAgainAtTheNextStart() {
        // At this point the latest dialog is the EULA shown at start.
        AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();
        accepted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler run before the menu is used.
        Screens.idle(0);
        Screens.chooseMenuItem(home, R.id.menu_eula_option);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Reading the EULA again opens a new dialog rather than reshowing the accepted one.
        assertNotSame(accepted, again);
        assertTrue(again.isShowing());
        assertEquals(home.getString(R.string.eula_title), shadowOf(again).getTitle().toString());

        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle(0);
        assertTrue(home.isFinishing());
        // Clearing the recorded dialogs makes sure that any dialog found next comes from the new
        // Home.
        ShadowAlertDialog.reset();
        Screens.start(HomeActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitClosesHome() {
        Screens.chooseMenuItem(home, R.id.menu_exit);
        assertTrue(home.isFinishing());
    }

    @Test
    public void resumingHomeOpensAnAnalyticsSessionAndCountsTheView() {
        controller.pause();
        // The log is cleared so that only lines from this resume are checked, the session start
        // first.
        ShadowLog.clear();
        controller.resume();
        List<String> sent = ShadowLog.getLogsForTag("FlurryAgent").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        assertTrue(sent.toString(), sent.get(0).startsWith("startSession "));
        assertTrue(sent.toString(), sent.contains("event pageView {url=/homeView}"));
    }
}

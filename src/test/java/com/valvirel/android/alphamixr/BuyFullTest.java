/*
 * Robolectric tests of the routes to the paid edition: the Home buy button, the timed buy-full nag
 * on Home, and the remove-ads button on the ad screen. Each must fire a market view intent for
 * this app's package. The nag test sets a private static last-nag time on ActivityHelper by
 * reflection, which places Home just inside or just past the two-hour gap.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BuyFullTest {

    private static void assertMarket(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pname:com.valvirel.android.alphamixr", intent.getDataString());
    }

    private static void setLastNag(long time) {
        // The field holds a time in milliseconds, judging by the DateUtils offsets subtracted from
        // it below.
        ReflectionHelpers.setStaticField(ActivityHelper.class, "lastNagTime", time);
    }

    /** The news dialog may show on Home too (when the studio's news server answers), so look for the buy button. */
    private static boolean buyFullDialogShown(Activity activity) {
        Button buy = Screens.latestDialog().findViewById(R.id.button1);
        // The button's label is compared as well as its presence, because another dialog can also
        // have a button1.
        return buy != null && buy.getText().toString().equals(activity.getString(R.string.buy_full_dialog_yes));
    }

    @Test
    public void theBuyFullButtonOpensTheMarket() {
        HomeActivity home = Screens.start(HomeActivity.class);
        home.findViewById(R.id.buy_full_button).performClick();
        assertMarket(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void homeNagsToBuyOnlyTwoHoursAfterTheLastNag() {
        setLastNag(0);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(buyFullDialogShown(home.get()));
        // Whatever Home stored as the last nag during setup becomes the base for the offsets
        // below.
        long firstNag = ReflectionHelpers.getStaticField(ActivityHelper.class, "lastNagTime");
        // 90 minutes before that base is still inside the gap, so the resume must not nag.
        setLastNag(firstNag - 90 * DateUtils.MINUTE_IN_MILLIS);
        home.pause().resume();
        assertFalse(buyFullDialogShown(home.get()));

        // Two hours back passes the gap, so the resume shows the buy dialog, and its first button
        // opens the market.
        setLastNag(firstNag - 2 * DateUtils.HOUR_IN_MILLIS);
        home.pause().resume();
        assertTrue(buyFullDialogShown(home.get()));
        Screens.clickInDialog(R.id.button1);
        assertMarket(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void removingAdsOpensTheMarketAndLeavesTheAdScreen() {
        AdViewActivity ads = Screens.start(AdViewActivity.class);
        ads.findViewById(R.id.ad_view_remove_ads).performClick();
        assertMarket(shadowOf(ads).getNextStartedActivity());
        assertTrue(ads.isFinishing());
    }
}

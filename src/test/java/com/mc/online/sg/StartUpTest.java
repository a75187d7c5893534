/*
 * Drives SplashScreenActivity from different stored states against the portal. A live session is
 * validated, refreshed from the portal and opens HomeActivity. A missing country or session leads
 * to the country list or to login. A minimum version above the app's shows only an update dialog.
 * A rejected token offers a reset that clears the session and opens login. The splash work runs on
 * other threads and through delayed posts, so started() moves the main looper's clock forward
 * until a start appears.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.service.UserService;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartUpTest extends PortalTest
{
    private SplashScreenActivity startSplash()
    {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** The class of the next activity that this one starts; runs the clock on for delayed posts. */
    private static String started(Activity activity)
    {
        // Each poll moves the clock on by 100 ms and runs what falls due, which plain idle() would
        // not do for delayed posts.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void liveSessionIsValidatedSavedAndOpensHome() throws Exception
    {
        storeSession();
        // The saved session gets an old user name, so the test can tell that validation replaced
        // it with the portal's copy.
        JSONObject stale = new JSONObject(SessionManager.getSavedToken(app));
        SessionManager.saveSession(app, stale.put("user_name", "Old Name").toString());
        SplashScreenActivity splash = startSplash();
        assertEquals(HomeActivity.class.getName(), started(splash));
        // finished, so back from home leaves the app
        assertTrue(splash.isFinishing());
        assertTrue(portal.actions.contains("validate_token"));
        // Dropping the in-memory session makes getSession read the saved one. The name now comes
        // from the portal, while the token is still the one stored before.
        SessionManager.current = null;
        assertEquals("Amy Tan", SessionManager.getSession(app).getUserName());
        assertEquals(stale.getString("token"), SessionManager.getSession(app).getToken());
    }

    @Test
    public void aPauseMidChainStillOpensHomeOnce() throws Exception
    {
        storeSession();
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Pauses and resumes right after setup, while the start-up chain is still running.
        controller.pause().resume();
        assertEquals(HomeActivity.class.getName(), started(controller.get()));
        // Thirty rounds move the clock on three seconds and sleep in real time, giving a duplicate
        // start of home time to appear.
        for (int i = 0; i < 30; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void withoutCountryOrSessionOpensCountryListOrLogin()
    {
        // a minimum not in dotted single digits is accepted
        portal.minimum.set(0, "10.0");
        // With nothing stored, the splash screen goes to country selection. With a country but no
        // session, it goes to login.
        assertEquals(SelectCountryActivity.class.getName(), started(startSplash()));
        storeCountry();
        assertEquals(LoginActivity.class.getName(), started(startSplash()));
    }

    @Test
    public void minimumAboveThisVersionShowsOnlyTheUpdateDialog() throws Exception
    {
        storeSession();
        portal.actions.clear();
        // The test treats 3.4.5 as above the app's version.
        portal.minimum.set(0, "3.4.5");
        SplashScreenActivity splash = startSplash();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Two more seconds of clock show that nothing else happens after the dialog. Only app_init
        // reaches the portal, and no validate_token follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("app_init"), portal.actions);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_update), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the store page for the app's package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mc.online.ph", market.getDataString());
    }

    @Test
    public void rejectedTokenOffersResetThatClearsTheSessionAndOpensLogin() throws Exception
    {
        storeSession();
        // The session is loaded into memory before logout, and the in-memory copy is dropped
        // afterwards so the splash screen reads the saved token that the portal now rejects.
        SessionManager.getSession(app);
        new UserService(app).logout();
        SessionManager.current = null;
        SplashScreenActivity splash = startSplash();
        View reset = splash.findViewById(R.id.btnReset);
        waitUntil(() -> reset.getVisibility() == View.VISIBLE);
        assertEquals("Your session has expired, please log in again.",
                ((TextView) splash.findViewById(R.id.tv_progressbar)).getText().toString());
        // Reset removes the saved token, which getSavedToken then reports by throwing, and the
        // splash screen moves on to login.
        reset.performClick();
        assertThrows(LoginRequiredException.class, () -> SessionManager.getSavedToken(app));
        assertEquals(LoginActivity.class.getName(), started(splash));
    }
}

package com.mc.online.sg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.service.UserService;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.portal.StandInPortal;

/**
 * Runs the app against the stand-in portal, with nothing stored and no session in memory.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest
{
    protected StandInPortal portal;
    protected Application app;

    @Before
    public void startPortal() throws Exception
    {
        portal = StandInPortal.start();
        app = RuntimeEnvironment.getApplication();
        SessionManager.current = null;
        CountryStore.getInstance().country = null;
    }

    @After
    public void stopPortal()
    {
        portal.stop();
    }

    /** Stores the portal's first country, as a pick in the country list does. */
    protected void storeCountry()
    {
        CountryStore.getInstance().saveCountry(app, new CountryInfo("singapore", portal.country(0)));
    }

    /** Stores the portal's first country and a session of amy's, as the login page does. */
    protected void storeSession() throws Exception
    {
        storeCountry();
        JSONObject json = new UserService(app).login("amy", "101", "amy1234");
        SessionManager.saveSession(app, json.getJSONObject("data").toString());
    }

    /** Runs the main looper until the condition holds: the app's tasks work on their own threads. */
    protected static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity that this one starts. */
    protected static Intent nextStarted(final Activity activity)
    {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}

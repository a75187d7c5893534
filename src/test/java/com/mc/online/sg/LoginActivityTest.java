/*
 * Drives LoginActivity against the portal that PortalTest starts, covering how schools are loaded
 * and matched, local input checks, failed and successful logins, and the result returned when the
 * screen is started for a result. The school list loads and filters asynchronously, so every
 * helper waits before it reads anything. start waits for the school adapter. filtered counts
 * adapter notifications until the filter publishes. logIn chains a typed search, a pick of the
 * first suggestion, the user name and password, and the click. A login counts as successful when
 * SessionManager has a saved token that holds a "token" key.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.SchoolSearchAdapter;
import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.model.school.School;
import com.mc.online.sg.model.school.SchoolDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PortalTest
{
    /**
     * When forResult is set, the shadow gets a calling activity before setup runs, so the screen
     * starts as if the splash screen launched it for a result.
     */
    private LoginActivity start(boolean forResult)
    {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        if (forResult)
        {
            shadowOf(controller.get()).setCallingActivity(new ComponentName(app, SplashScreenActivity.class));
        }
        LoginActivity login = controller.setup().get();
        // The adapter is only set once the school list has loaded on another thread, so the
        // helpers that come later can cast it without a null check.
        waitUntil(() -> school(login).getAdapter() != null);
        return login;
    }

    private static AutoCompleteTextView school(Activity login)
    {
        return (AutoCompleteTextView) login.findViewById(R.id.actSchool);
    }

    /** Types into the school field and returns the short names it suggests. */
    private static List<String> type(Activity login, String text)
    {
        SchoolSearchAdapter adapter = filtered(login, () -> school(login).setText(text));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            names.add(adapter.getSchool(i).getName());
        }
        return names;
    }

    /** Runs the action and waits until the school field's filter has published its results. */
    private static SchoolSearchAdapter filtered(Activity login, Runnable action)
    {
        SchoolSearchAdapter adapter = (SchoolSearchAdapter) school(login).getAdapter();
        // A one-element array lets the anonymous observer change a local that must stay
        // effectively final.
        int[] published = { 0 };
        DataSetObserver observer = new DataSetObserver()
        {
            // Both callbacks count, so a filter that publishes by invalidating the adapter ends
            // the wait as well.
            @Override
            public void onChanged()
            {
                published[0]++;
            }

            @Override
            public void onInvalidated()
            {
                published[0]++;
            }
        };
        // The observer is registered before the action runs, so a publish that lands during the
        // action is not missed. It is removed afterwards, so observers do not pile up across
        // calls.
        adapter.registerDataSetObserver(observer);
        action.run();
        waitUntil(() -> published[0] > 0);
        adapter.unregisterDataSetObserver(observer);
        return adapter;
    }

    /** Picks the first suggestion for the text, fills the form and taps Log in. */
    private static void logIn(Activity login, String text, String user, String password)
    {
        // A null text skips the school step and leaves the field as it is, so a school picked
        // earlier is still used.
        if (text != null)
        {
            type(login, text);
            // the pick writes the full name into the field, which filters again
            filtered(login, () -> school(login).getOnItemClickListener().onItemClick(null, null, 0, 0));
        }
        ((TextView) login.findViewById(R.id.etUserName)).setText(user);
        ((TextView) login.findViewById(R.id.etPassword)).setText(password);
        // The toast is cleared so that waiting on the latest toast only sees one raised by this
        // click.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
    }

    private boolean saved()
    {
        try
        {
            // getSavedToken throws LoginRequiredException when nothing is saved, and that case
            // counts as no session.
            return SessionManager.getSavedToken(app).contains("\"token\"");
        }
        catch (LoginRequiredException e)
        {
            return false;
        }
    }

    /**
     * A wrong password shows the portal's own message and saves nothing. The right password with
     * another school is also refused and starts nothing. Only the right school and password open
     * HomeActivity.
     */
    @Test
    public void wrongPasswordShowsThePortalsMessageThenTheRightOneOpensHome()
    {
        storeCountry();
        LoginActivity login = start(false);
        logIn(login, "River", "amy", "wrong99");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The user name, school or password is not correct.", ShadowToast.getTextOfLatestToast());
        assertFalse(saved());
        // amy's password with another school than hers: the picked school is the one sent
        logIn(login, "Hill", "amy", "amy1234");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(saved());
        assertNull(shadowOf(login).getNextStartedActivity());

        logIn(login, "River", "amy", "amy1234");
        Intent home = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // in a task of its own, leaving no splash behind it
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(saved());
        // The login screen finishes itself once it has started home.
        assertTrue(login.isFinishing());
    }

    @Test
    public void startedForResultReturnsOk()
    {
        storeCountry();
        LoginActivity login = start(true);
        logIn(login, "River", "amy", "amy1234");
        // The test waits on finishing rather than on a started activity, because a login started
        // for a result starts nothing.
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(saved());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void schoolsComeFromThePortalOnceThenFromTheDatabase()
    {
        storeCountry();
        start(false);
        assertTrue(portal.actions.contains("get_schools"));
        SchoolDatabase db = new SchoolDatabase(app);
        for (int i = 1; i <= 10; i++)
        {
            // Adds ten schools whose full names all contain "School", which gives the
            // case-insensitive search below plenty of matches.
            db.insertSchool(new School("90" + i, "Extra" + i, "Extra School " + i, "E" + i));
        }
        db.insertSchool(new School("911", "SJI", "Saint Joseph's Institution", "SJI"));
        portal.actions.clear();
        // The second start finds the schools already stored, so it does not ask the portal again.
        LoginActivity login = start(false);
        assertFalse(portal.actions.contains("get_schools"));
        // Matching ignores case, and the test pins the number of suggestions for "SCHOOL" at nine.
        assertEquals(9, type(login, "SCHOOL").size());
        // A word inside the full name matches, and the short name is what the suggestion shows.
        assertEquals(List.of("Riverside"), type(login, "secondary"));
        assertEquals(List.of("SJI"), type(login, "sj"));
        // "sj" matches the start of SJI, while "ji", which sits inside it, matches nothing.
        assertEquals(List.of(), type(login, "ji"));
        // erasing the text filters with no constraint
        assertEquals(List.of(), type(login, ""));
    }

    /**
     * Each bad field is caught by a local check with its own string resource, so no login action
     * reaches the portal.
     */
    @Test
    public void badInputSendsNoRequest()
    {
        storeCountry();
        LoginActivity login = start(false);
        logIn(login, null, "amy", "amy1234");
        assertEquals(app.getString(R.string.err_no_school), ShadowToast.getTextOfLatestToast());
        // A two-letter user name is refused.
        logIn(login, "River", "am", "amy1234");
        assertEquals(app.getString(R.string.err_invalid_username), ShadowToast.getTextOfLatestToast());
        // A three-letter password is refused, and the school picked in the step before still fills
        // the field.
        logIn(login, null, "amy", "amy");
        assertEquals(app.getString(R.string.err_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(portal.actions.contains("login"));
    }

    @Test
    public void aFailedSchoolListShowsItsMessage()
    {
        // The country points at an address the portal does not serve, so loading the schools
        // fails.
        CountryStore.getInstance().saveCountry(app, new CountryInfo("x", "http://www.portal-alpha.example/none.ashx"));
        // The activity is built directly instead of through start(), because start() would time
        // out waiting for an adapter that is never set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network exception.", ShadowToast.getTextOfLatestToast());
        assertNull(school(login).getAdapter());
    }
}

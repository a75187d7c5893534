/*
 * Checks the country screen and CountryListTask against the portal. The screen lists the portal's
 * countries in their order. Picking one saves it, empties the school database and starts the
 * splash screen again. With a different portal secret, the task stops after the single app_init
 * call and reports code 9.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.model.school.School;
import com.mc.online.sg.model.school.SchoolDatabase;
import com.mc.online.sg.task.CountryListTask;
import com.mc.online.sg.task.TaskListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectCountryTest extends PortalTest
{
    @Test
    public void listsThePortalsCountriesAndAPickSavesItClearsSchoolsAndRestarts() throws Exception
    {
        // A school is stored first so the test can show that the pick clears it.
        new SchoolDatabase(app).insertSchool(new School("101", "Riverside", "Riverside Secondary School", "RSS"));
        SelectCountryActivity activity = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        SelectCountryFragment fragment = (SelectCountryFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentSelectCountry);
        // The fragment's adapter only appears once the country list has arrived, so the test waits
        // for it.
        waitUntil(() -> fragment.getListAdapter() != null);
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
        }
        assertEquals(List.of("Singapore", "Philippines"), names);

        // Clicks the second row, Philippines.
        list.performItemClick(adapter.getView(1, null, list), 1, 0);
        // Dropping the in-memory country makes getCountry read what the pick saved.
        CountryStore.getInstance().country = null;
        CountryInfo country = CountryStore.getInstance().getCountry(app);
        assertEquals("philippines", country.getName());
        assertEquals(portal.country(1), country.getUrl());
        assertTrue(new SchoolDatabase(app).getSchools().isEmpty());
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongSignatureEndsWithCode9()
    {
        // Changing the portal's secret is expected to make its reply fail the app's signature
        // check.
        portal.secret = "x";
        List<Result<CountryInfo>> results = new ArrayList<>();
        new CountryListTask(app, new TaskListener<CountryInfo>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onResult(Result<CountryInfo> result)
            {
                results.add(result);
            }
        }).execute();
        waitUntil(() -> !results.isEmpty());
        assertEquals(9, results.get(0).getCode());
        assertEquals(List.of("app_init"), portal.actions);
    }
}

/*
 * Lists the countries that CountryListTask fetches, and when one is tapped, saves it and restarts
 * the app at the splash screen. A successful result becomes a MatrixCursor with one row per
 * CountryInfo, shown through a SimpleCursorAdapter whose ViewBinder turns a flag key into a
 * drawable. A tap reads that row back, stores it with CountryStore, empties the local school
 * database, and opens SplashScreenActivity in a new task before finishing the host. onDestroy
 * stops the list task if it is still running.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.model.school.SchoolDatabase;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.task.CountryListTask;
import com.mc.online.sg.task.TaskListener;

public class SelectCountryFragment extends ListFragment
{
    /**
     * Package-private, and stays null until a successful country list arrives.
     */
    SimpleCursorAdapter countryAdapter;
    private CountryListTask countryTask;
    
    /**
     * Cancels and forgets the task only while it is RUNNING; a finished task keeps its reference.
     */
    private void cancelCountryTask()
    {
        if (countryTask != null)
        {
            if (countryTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                countryTask.cancel(true);
                countryTask = null;
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // load country list
        countryTask = new CountryListTask(getActivity(), new TaskListener<CountryInfo>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onResult(Result<CountryInfo> result)
            {
                final Activity activity = getActivity();
                // A positive code means failure, shown as a toast, and no adapter is set, so the
                // list stays empty.
                if (result.getCode() > 0)
                {
                    Toast toast = Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
                    // create country adapter
                    MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "flag_name", "country_name", "service_url"});
                    for (CountryInfo country : result.getItems())
                    {
                        // Every row gets _id 0, so the id passed to onListItemClick is always 0
                        // and the click is handled by position instead. The flag key is the
                        // lower-cased name, so "Malaysia" becomes "malaysia".
                        cursor.addRow(new Object[] { 0, country.getName().toLowerCase(), country.getName(), country.getUrl() });
                    }
                    
                    // Captured once, so the binder does not look up the package and resources for
                    // every row.
                    final String packageName = activity.getPackageName();
                    final Resources resources = getResources();
                    // Maps flag_name to imageItem and country_name to tvTitle; the ViewBinder
                    // below binds both views itself.
                    countryAdapter = new SimpleCursorAdapter(activity, R.layout.list_row_module, cursor, 
                            new String[] { "flag_name", "country_name" }, new int[] { R.id.imageItem, R.id.tvTitle }, 0);
                    countryAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
                    {
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
                        {
                            // Returning false for any other view id leaves that view to the
                            // adapter's default binding.
                            boolean bound = false;
                            switch (view.getId())
                            {
                                case R.id.imageItem:
                                    // Looks up a drawable named after column 1. getIdentifier
                                    // returns 0 when there is no match, for example for a name
                                    // with a space like "new zealand", and the united_nations
                                    // image is used then.
                                    int flagId = resources.getIdentifier(cursor.getString(1).toLowerCase(), "drawable", packageName);
                                    if (flagId == 0)
                                    {
                                        flagId = R.drawable.united_nations;
                                    }
                                    
                                    ((ImageView) view).setImageResource(flagId);
                                    bound = true;
                                    break;
                                case R.id.tvTitle:
                                    ((TextView) view).setText(cursor.getString(2));
                                    bound = true;
                                    break;
                            }
                            return bound;
                        }
                    });
                    setListAdapter(countryAdapter);
                }
            }
        });
        countryTask.execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        cancelCountryTask();
    }
    
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        final Activity activity = getActivity();
        // The adapter's cursor is shared with the list, so moving it here also moves the position
        // the adapter sees.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) listView.getAdapter();
        
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        
        // save selected country
        CountryInfo country = new CountryInfo(cursor.getString(1), cursor.getString(3));
        CountryStore.getInstance().saveCountry(activity, country);
        
        // remove schools from local store
        SchoolDatabase store = new SchoolDatabase(activity);
        // Schools stored for the previous country are removed before the app restarts with the new
        // one.
        store.clearSchools();
        
        // open application
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        // The splash opens in a new task and the selection activity is finished, so Back does not
        // return to the country list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        activity.finish();
    }
}

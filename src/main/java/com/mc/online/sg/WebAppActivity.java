/*
 * Displays a web page in a WebAppFragment added under the tag "home_webview", taking the URL and
 * action-bar title from the "url" and "title" extras. reloadWebView finds the fragment by that
 * same tag and asks it to reload with its token, doing nothing when the fragment is absent. The up
 * button acts as back.
 */
package com.mc.online.sg;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;

import com.mc.online.ph.R;

import java.net.MalformedURLException;

/**
 * Activity for displaying web views
 */
public class WebAppActivity extends AppCompatActivity implements WebAppFragment.OnDetailFragmentAttachedListener {

    @Override
    public void onDetailFragmentAttached(Bundle arguments) {
        int layoutId = arguments.getInt("ui_layout");
        switch (layoutId) {
        }
    }

    /**
     * The tag must match the one used when the fragment is added in onCreate.
     */
    public void reloadWebView() throws MalformedURLException {
        WebAppFragment fragment = (WebAppFragment) getFragmentManager().findFragmentByTag("home_webview");
        if (fragment != null) {
            fragment.loadUrlWithToken();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webapp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // add home button

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String urlToLoad = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            getSupportActionBar().setTitle(title);
            intent.getIntExtra("column", 1);
            // A URL that is empty or fails Patterns.WEB_URL closes the activity without showing
            // anything.
            if (!urlToLoad.isEmpty() && Patterns.WEB_URL.matcher(urlToLoad).matches()) {
                FragmentManager fragManager = getFragmentManager();
                WebAppFragment fragment = WebAppFragment.newInstance(urlToLoad, title);
                FragmentTransaction transaction = fragManager.beginTransaction();
                transaction.add(R.id.homeRightPanel, fragment, "home_webview");
                transaction.commit();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

}

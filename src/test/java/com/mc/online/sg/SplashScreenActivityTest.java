/*
 * With the active network info set to null, SplashScreenActivity toasts err_no_network and marks
 * itself finishing.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mc.online.ph.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest
{
    @Test
    public void noNetworkShowsTheErrorAndFinishes()
    {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network info is how the connectivity shadow reports that the device is
        // offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Only create() runs, so the toast and the finish both come from onCreate alone.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).create();
        assertEquals(context.getString(R.string.err_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}

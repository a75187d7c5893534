// Stand-in for the support library's activity class, which the app extends under its shrunk name.
// No registry serves that name; this keeps only what the app calls, over the platform ActionBar.
package android.support.v7.a;

import android.app.Activity;

public class f extends Activity
{
    /** The action bar of this activity. */
    public a f()
    {
        return new a(getActionBar());
    }
}

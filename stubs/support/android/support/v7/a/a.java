// Stand-in for the support library's action bar under its shrunk name: forwards the two calls
// the app makes to the platform ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

public class a
{
    private final ActionBar bar;

    a(ActionBar bar)
    {
        this.bar = bar;
    }

    /** Shows or hides the Up arrow. */
    public void a(boolean homeAsUp)
    {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Sets the title. */
    public void a(CharSequence title)
    {
        bar.setTitle(title);
    }
}

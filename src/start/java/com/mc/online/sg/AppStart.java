/*
 * Drives the app screen by screen under Robolectric. It starts StandInPortal, empties
 * target/screens and launches SplashScreenActivity with the launcher intent. For each screen it
 * lets background work finish, then prints the visible texts, those of a dialog the screen owns
 * and the last toast. It then saves a PNG and moves on to the activity that screen started. The
 * walk ends when a screen starts nothing or starts an intent with no component, and the portal is
 * stopped however the walk ends.
 */
package com.mc.online.sg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.portal.StandInPortal;

/**
 * The start: runs the stand-in portal and the app from its launcher activity, follows each screen
 * that the app opens, prints its visible texts and writes a picture of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        StandInPortal portal = StandInPortal.start();
        File dir = new File("target/screens");
        dir.mkdirs();
        // Deleting old pictures leaves only this run's screens in the folder.
        for (File old : dir.listFiles())
        {
            old.delete();
        }
        try
        {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
            // n numbers the screens, so the first is named "01-SplashScreenActivity".
            for (int n = 1; intent != null; n++)
            {
                // Each followed intent is explicit, so its component names the activity class to
                // build.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the activity through create, start and resume and makes it visible.
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                settle();
                String name = String.format("%02d-%s", n, cls.getSimpleName());
                System.out.println("== " + name);
                List<String> texts = new ArrayList<>();
                visibleTexts(activity.getWindow().getDecorView(), texts);
                System.out.println("   " + texts);
                // Only the most recent dialog is checked, and only if it is still shown and
                // belongs to this screen, so an earlier screen's dialog is not printed again.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity)
                {
                    texts.clear();
                    visibleTexts(dialog.getWindow().getDecorView(), texts);
                    System.out.println("   dialog: " + texts);
                }
                if (ShadowToast.shownToastCount() > 0)
                {
                    System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                }
                // Resetting keeps one screen's toast from being reported for the next.
                ShadowToast.reset();
                picture(activity, dialog != null && dialog.isShowing() ? dialog : null, new File(dir, name + ".png"));
                // Only the first activity this screen started is followed.
                intent = shadowOf(activity).getNextStartedActivity();
                // An intent without a component, such as an implicit view intent, would leave the
                // app, so the walk stops there.
                if (intent != null && intent.getComponent() == null)
                {
                    System.out.println("== leaves the app: " + intent);
                    intent = null;
                }
            }
        }
        finally
        {
            portal.stop();
        }
    }

    /** Runs the main looper and its clock until the app's tasks have been quiet for two seconds. */
    private static void settle() throws InterruptedException
    {
        // AsyncTask work runs on this pool, so its active and queued counts show whether the app's
        // tasks are still busy.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        // Each round runs 100 ms of looper time, so twenty quiet rounds in a row make two seconds,
        // and any busy round resets the count. The 30 s of real time caps the wait if tasks never
        // go quiet.
        for (int quiet = 0; quiet < 20 && System.currentTimeMillis() < end; )
        {
            // Advancing the main looper's clock delivers posted and delayed messages, such as a
            // task's onPostExecute.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void visibleTexts(View view, List<String> texts)
    {
        // A hidden view hides its whole subtree, so the recursion stops here.
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // A field with no text reports its hint in brackets, as "[hint]". Buttons and
            // EditTexts are included, since they are TextViews.
            if (text.getText().length() > 0)
            {
                texts.add(text.getText().toString());
            }
            else if (text.getHint() != null)
            {
                texts.add("[" + text.getHint() + "]");
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen, and a shown dialog centred over it, to a PNG. */
    private static void picture(Activity activity, Dialog dialog, File file) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because the bitmap takes its width and height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null)
        {
            View top = dialog.getWindow().getDecorView();
            // Alpha 120 of 255 darkens the screen behind the dialog.
            canvas.drawARGB(120, 0, 0, 0);
            // Offsets by half the size difference: on a 480x800 screen, a 400x300 dialog is drawn
            // from (40, 250).
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // try-with-resources closes the file even when compress fails.
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}

/*
 * Exercises ShareWithActivity as the target of ACTION_SEND. Shared text and images appear in the
 * form, and the third scope choice opens SelectUserActivity. A recreated activity starts no second
 * splash screen. The package manager routes plain text here but PDFs only to
 * UploadResourceActivity. share() checks that each share first starts SplashScreenActivity before
 * it hands the activity back.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mc.online.ph.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics lets Robolectric decode real image bytes, which sharedImageShows needs for a
 * non-null drawable.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareWithActivityTest extends PortalTest
{
    private ShareWithActivity share(Intent intent)
    {
        // Every intent gets ACTION_SEND here, so the callers only set the type and extras.
        ShareWithActivity activity = Robolectric.buildActivity(ShareWithActivity.class, intent.setAction(Intent.ACTION_SEND)).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        return activity;
    }

    @Test
    public void sharedTextShowsAndTheCustomScopeOpensSelectUser()
    {
        ShareWithActivity activity = share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Homework is due on Friday"));
        assertEquals("Homework is due on Friday", ((TextView) activity.findViewById(R.id.etSharedText)).getText().toString());
        ((Spinner) activity.findViewById(R.id.spinnerScope)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelectUserActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void sharedImageShows() throws Exception
    {
        File png = File.createTempFile("shared", ".png");
        png.deleteOnExit();
        // The image bytes are the portal's sample PNG, written to a temp file and shared as a file
        // URI.
        Files.write(png.toPath(), portal.file("http://www.portal-alpha.example/files/sample.png"));
        ShareWithActivity activity = share(new Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageAttached)).getDrawable());
    }

    @Test
    public void aRecreatedShareScreenRunsNoSecondSplash()
    {
        ActivityController<ShareWithActivity> controller = Robolectric.buildActivity(ShareWithActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello")).setup();
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        // Recreating the activity runs onCreate again, and the splash screen must not be started a
        // second time.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    private List<String> receivers(String type)
    {
        List<String> names = new ArrayList<>();
        // Collects the class names of every activity the package manager resolves for ACTION_SEND
        // with the given type.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(type), 0))
        {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void sharesResolveByType()
    {
        assertTrue(receivers("text/plain").contains(ShareWithActivity.class.getName()));
        // PDF shares resolve to the upload screen alone, not to ShareWithActivity.
        assertEquals(List.of(UploadResourceActivity.class.getName()), receivers("application/pdf"));
    }
}

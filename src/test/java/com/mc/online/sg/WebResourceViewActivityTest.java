/*
 * Robolectric tests for WebResourceViewActivity and its BitmapLoader. An image url loads in the
 * background into an ImageView with save and close buttons. Saving goes to the public Pictures
 * folder and reports the outcome in a toast, and a text url is shown in a WebView instead. Two
 * tests call BitmapLoader directly: one for content that is not an image, and one for the sample
 * size table.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mc.online.ph.R;
import com.mc.online.sg.util.BitmapLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebResourceViewActivityTest extends PortalTest
{
    private WebResourceViewActivity open(String url)
    {
        Intent intent = new Intent(app, WebResourceViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebResourceViewActivity.class, intent).setup().get();
    }

    @Test
    public void imageShowsAndSavesToPictures() throws Exception
    {
        String url = "http://www.portal-alpha.example/files/sample.png";
        WebResourceViewActivity activity = open(url);
        ImageView image = (ImageView) activity.findViewById(R.id.imageToDisplay);
        // The image loads off the main thread, so the test polls until a BitmapDrawable is set.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        View save = activity.findViewById(R.id.btnSaveImage);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCloseImage).getVisibility());

        // With external storage unmounted, saving must fail with the not-writable toast and write
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        save.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.err_external_not_writable), ShadowToast.getTextOfLatestToast());

        // Clearing the earlier toast makes the next wait hold until the second save has reported.
        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Saved as mceducation/mcolms/ under Pictures, named after the last segment of the url,
        // sample.png.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mceducation/mcolms/sample.png");
        assertEquals(app.getString(R.string.msg_save_success_to) + " " + saved.getCanonicalPath(), ShadowToast.getTextOfLatestToast());
        // The saved bytes equal the portal's file exactly, so the image is written as downloaded,
        // not re-encoded.
        assertArrayEquals(portal.file(url), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void textShowsInAWebView()
    {
        String url = "http://www.portal-alpha.example/files/notes.txt";
        ViewGroup content = (ViewGroup) open(url).findViewById(android.R.id.content);
        // For text the content view's first child is a WebView that loads the url itself.
        assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentThatIsNoImageLoadsAsNull()
    {
        assertNull(BitmapLoader.loadScaledBitmap(app, "http://www.portal-alpha.example/files/notes.txt", 480, 800));
    }

    @Test
    public void sampleSizeKeepsBothHalvesAboveTheTarget()
    {
        // Each row expects the size at which halving would stop keeping both halves above the
        // target, e.g. 4000x3000 to 500x500: at 2 the halves give 1000x750, still above, so 4; at
        // 4 they would be 500x375. 1000x1000 gives 1 because halves of 500 only equal the target.
        int[][] cases = { // width, height, target width, target height, sample size
            {100, 100, 500, 500, 1}, {1000, 1000, 500, 500, 1}, {1002, 1002, 500, 500, 2},
            {4000, 3000, 500, 500, 4}, {4000, 100, 500, 500, 1}, {4000, 1200, 100, 500, 2}};
        for (int[] c : cases)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(c[0] + "x" + c[1], c[4], BitmapLoader.calculateSampleSize(options, c[2], c[3]));
        }
    }
}

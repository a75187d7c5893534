package com.mc.online.sg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.service.UserService;
import com.mc.online.sg.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics makes BitmapFactory decode the real PNG bytes, so the preview assertions see a
 * decoded drawable rather than a placeholder bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadResourceActivityTest extends PortalTest
{
    /**
     * A fresh folder is made before each test and deleted after it, so files from one test are
     * never seen by the next; Shares serves from its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves the files of a folder as content://shares/NAME, a .mp4 as video/mp4, else image/jpeg. */
    public static class Shares extends ContentProvider
    {
        /**
         * Static because Robolectric creates the provider itself from the class, so the folder
         * cannot be passed in; `shared` sets it before every registration.
         */
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o)
        {
            File f = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(columns);
            List<Object> row = new ArrayList<>();
            // One value per requested column, in the same order: _display_name gives the file
            // name, _size the length, and any other column gets a MIME type from the suffix, e.g.
            // clip.mp4 of 5000 bytes gives "clip.mp4", 5000, "video/mp4".
            for (String c : columns)
            {
                row.add(c.equals("_display_name") ? f.getName() : c.equals("_size") ? f.length()
                        : f.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Opened read-only; a name with no file behind it throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        /**
         * getType answers null, so a MIME type reaches the activity only through query's columns.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void storeAmy() throws Exception
    {
        storeSession();
    }

    private Uri file(File dir, String name, byte[] bytes) throws Exception
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    private Uri shared(String name, byte[] bytes) throws Exception
    {
        Shares.dir = tmp.getRoot();
        // Registers the provider under the authority "shares", which is why the returned URI
        // resolves through Shares.
        Robolectric.setupContentProvider(Shares.class, "shares");
        file(tmp.getRoot(), name, bytes);
        return Uri.parse("content://shares/" + name);
    }

    /** Starts the activity on a share, as Android would, and answers its splash with the code. */
    private UploadResourceActivity start(Intent share, int splashResult)
    {
        // setup() takes the activity through create, start and resume, so by now it must already
        // have asked for the splash screen.
        UploadResourceActivity activity = Robolectric.buildActivity(UploadResourceActivity.class, share).setup().get();
        Intent splash = nextStarted(activity);
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // RESULT_OK lets the activity go on with the share; the last test sends RESULT_CANCELED to
        // reach the failure path.
        shadowOf(activity).receiveResult(splash, splashResult, new Intent());
        return activity;
    }

    private UploadResourceActivity send(Uri uri)
    {
        // A single URI goes in EXTRA_STREAM with a wildcard type, the form a one-file share takes.
        Intent share = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri);
        return start(share, Activity.RESULT_OK);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks upload and returns the url of the page that opens. */
    private static String upload(Activity activity)
    {
        activity.findViewById(R.id.btnUpload).performClick();
        Intent next = nextStarted(activity);
        assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    @Test
    public void sharedFileShowsAndUploadsToTheDispatchPage() throws Exception
    {
        // params such as the device's name go as UTF-8
        ShadowBuild.setModel("\u7ea2\u7c73 Note 4");
        byte[] png = portal.file("http://www.portal-alpha.example/files/sample.png");
        UploadResourceActivity activity = send(file(tmp.newFolder(), "photo.png", png));
        assertEquals("photo.png", text(activity, R.id.tvResName));
        // The expected text comes from the same formatter, so the test does not depend on how
        // sizes are written.
        assertEquals(FileUtils.formatFileSize(png.length, false), text(activity, R.id.tvResSize));
        assertNotNull(((ImageView) activity.findViewById(R.id.resPreview)).getDrawable());
        // The portal gives each stored batch the id batches.size() + 1, and this is the test's
        // first upload, hence batch_id=1.
        assertEquals("https://www.portal-alpha.example/lead/mobile/uploaddispatch/index.aspx?batch_id=1", upload(activity));
        assertArrayEquals(png, portal.batch("1").get(0));
    }

    @Test
    public void sharedContentShowsTheProvidersDataAndUploadsItsBytes() throws Exception
    {
        // 5000 bytes of 7 are no decodable picture, so the preview can only come from the
        // video/mp4 type the provider reports.
        byte[] video = new byte[5000];
        Arrays.fill(video, (byte) 7);
        Uri clip = shared("clip.mp4", video);
        UploadResourceActivity activity = send(clip);
        assertEquals("clip.mp4", text(activity, R.id.tvResName));
        assertEquals(FileUtils.formatFileSize(video.length, false), text(activity, R.id.tvResSize));
        ImageView preview = (ImageView) activity.findViewById(R.id.resPreview);
        assertEquals(R.drawable.file_video, shadowOf(preview.getDrawable()).getCreatedFromResId());
        assertTrue(upload(activity).endsWith("?batch_id=1"));
        assertArrayEquals(video, portal.batch("1").get(0));

        // a stream that comes in pieces, each telling only what is ready, still uploads whole
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(clip, () -> new SequenceInputStream(
                new ByteArrayInputStream(video, 0, 3000), new ByteArrayInputStream(video, 3000, 2000)));
        // One batch is already stored, so this one gets id 2.
        assertTrue(upload(send(clip)).endsWith("?batch_id=2"));
        assertArrayEquals(video, portal.batch("2").get(0));
    }

    @Test
    public void severalFilesShowTheFirstAndLeaveOutPrivateOnes() throws Exception
    {
        byte[] png = portal.file("http://www.portal-alpha.example/files/sample.png");
        // Four URIs: an authority with no provider, a shared jpg, a text file in a temporary
        // folder, and a file in the app's own private files folder.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://nothing/x.jpg"), shared("a.jpg", png),
                file(tmp.newFolder(), "b.txt", "notes".getBytes()), file(app.getFilesDir(), "c.txt", "private".getBytes())));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris);
        UploadResourceActivity activity = start(share, Activity.RESULT_OK);
        // The label names a.jpg, the first URI that resolves, and counts the other three of the
        // four, including the two that are not uploaded.
        assertEquals("a.jpg and 3 more", text(activity, R.id.tvResName));
        assertNotNull(((ImageView) activity.findViewById(R.id.resPreview)).getDrawable());
        upload(activity);
        List<byte[]> batch = portal.batch("1");
        assertEquals(2, batch.size());
        assertArrayEquals(png, batch.get(0));
        assertEquals("notes", new String(batch.get(1)));
    }

    @Test
    public void portalErrorBringsTheButtonBackAndAFailedSplashFinishes() throws Exception
    {
        UploadResourceActivity activity = send(file(tmp.newFolder(), "notes.txt", "notes".getBytes()));
        // With the session logged out, the portal's res_upload answers with its expired-session
        // error, whose msg the activity shows as a toast.
        new UserService(app).logout();
        Button button = (Button) activity.findViewById(R.id.btnUpload);
        button.performClick();
        // While the upload runs, the button shows the uploading text; it is enabled again only
        // when the request has ended, which waitUntil polls for.
        assertEquals(app.getString(R.string.uploading), button.getText().toString());
        waitUntil(button::isEnabled);
        assertEquals("Your session has expired, please log in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.upload), button.getText().toString());

        // A share without a stream whose splash is canceled gets the login-failed toast and
        // finishes.
        activity = start(new Intent(Intent.ACTION_SEND), Activity.RESULT_CANCELED);
        assertEquals(app.getString(R.string.err_login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}

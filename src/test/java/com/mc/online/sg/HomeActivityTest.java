/*
 * Runs HomeActivity under Robolectric against the portal and helpers that PortalTest supplies
 * (portal, app, storeSession, nextStarted, waitUntil). Each test builds Home with a stored
 * session, acts through its views or dialogs, and checks what the screen shows, which activity
 * starts next and what the portal recorded. Background work such as image loading and portal calls
 * is awaited with waitUntil, while dialogs only need the main looper idled. The tests cover the
 * module grid, the exit dialog, the profile panel and avatar upload, the avatar border, logout,
 * change password, the signed LMS link and starting without a session.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.RoundedImageView;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.dialog.MessageDialog;
import com.mc.online.sg.service.UserService;
import com.mc.online.sg.util.HmacSigner;
import com.mc.online.sg.util.NetworkUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends PortalTest
{
    /**
     * A path relative to the working directory. Tests read the same file to compare both pixels
     * and uploaded bytes.
     */
    private static final String SAMPLE = "stubs/portal/data/files/sample.png";

    /** What an image picker's content Uri resolves to: one row whose DATA column names the sample file. */
    public static class Picked extends ContentProvider
    {
        public boolean onCreate() { return true; }
        /**
         * Answers any query with one row whose single value is the sample's absolute path,
         * whatever the Uri, selection or order; that row fits a projection of exactly one column.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o)
        {
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(new Object[] { Paths.get(SAMPLE).toAbsolutePath().toString() });
            return cursor;
        }
        /**
         * The write methods do nothing, because the avatar flow only queries.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The session is stored before the activity is built, since Home reads it in onCreate and
     * would otherwise open login.
     */
    private HomeActivity home() throws Exception
    {
        storeSession();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void idle()
    {
        // Runs messages already due on the main looper without moving its clock, which is enough
        // for fragment transactions and dialog clicks to take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.support.v7.app.AlertDialog shownDialog(Activity activity)
    {
        // Exit and message dialogs are both added under the tag "dialog". The result is null once
        // the fragment has been dismissed and removed.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        // Both dialogs are expected to be support-library AlertDialogs, which getButton and
        // findViewById in these tests rely on.
        return fragment == null ? null : (android.support.v7.app.AlertDialog) fragment.getDialog();
    }

    private static String shownMessage(Activity activity)
    {
        // AlertDialog puts its message in the view whose id is android.R.id.message.
        return ((TextView) shownDialog(activity).findViewById(android.R.id.message)).getText().toString();
    }

    private static Bitmap avatar(Activity activity)
    {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.userAvatar)).getDrawable()).getBitmap();
    }

    @Test
    public void gridShowsModulesAndATapOpensTheModulePage() throws Exception
    {
        HomeActivity home = home();
        GridView grid = (GridView) home.findViewById(R.id.gridModules);
        String[] titles = { "News", "Homework", "Timetable" };
        // The stored session yields three modules, in this order.
        assertEquals(titles.length, grid.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
        {
            View item = grid.getAdapter().getView(i, null, grid);
            assertEquals(titles[i], ((TextView) item.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(R.drawable.module, shadowOf(((ImageView) item.findViewById(R.id.imageItem)).getDrawable()).getCreatedFromResId());
        }
        // Clicks position 1, so the expected extras are those of the second module, Homework,
        // including its column count of 2.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent intent = nextStarted(home);
        assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.portal-alpha.example/lead/mobile/homework.aspx", intent.getStringExtra("url"));
        assertEquals("Homework", intent.getStringExtra("title"));
        assertEquals(2, intent.getIntExtra("column", 0));
    }

    @Test
    public void backAsksBeforeExiting() throws Exception
    {
        HomeActivity home = home();
        home.onBackPressed();
        idle();
        assertEquals(home.getString(R.string.msg_exit), shownMessage(home));
        // Negative dismisses the dialog and leaves Home running; a second back followed by
        // positive finishes it.
        shownDialog(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, shownDialog(home));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        idle();
        shownDialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void panelShowsTheUserAndAPickedImageBecomesTheAvatar() throws Exception
    {
        HomeActivity home = home();
        assertEquals("AMY TAN", ((TextView) home.findViewById(R.id.tvUserFullName)).getText().toString());
        assertEquals("Student", ((TextView) home.findViewById(R.id.tvRole)).getText().toString());
        assertEquals("MC Online 3.4.4", ((TextView) home.findViewById(R.id.tvAppVersion)).getText().toString());
        assertTrue(home.findViewById(R.id.userAvatar) instanceof RoundedImageView);
        // The loaded image must match the portal's file for the session's avatar pixel for pixel.
        // Loading runs in the background, so the check is polled.
        byte[] amy = portal.file(SessionManager.current.getAvatar());
        Bitmap loaded = BitmapFactory.decodeByteArray(amy, 0, amy.length);
        waitUntil(() -> loaded.sameAs(avatar(home)));

        Robolectric.setupContentProvider(Picked.class, "picked");
        home.findViewById(R.id.userAvatar).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker's result to Home as if the user had chosen the image.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        waitUntil(() -> BitmapFactory.decodeFile(SAMPLE).sameAs(avatar(home)));
        // After the upload, the portal holds the sample's exact bytes as the session's avatar.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(SAMPLE)), portal.file(SessionManager.current.getAvatar())));

        // a picker whose provider gives no cursor leaves the avatar as it is
        home.findViewById(R.id.userAvatar).performClick();
        pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // No provider is registered for "nothing", so the query gives no cursor. The progress bar
        // must end hidden and the avatar must stay the sample.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nothing/1")));
        assertEquals(View.GONE, home.findViewById(R.id.pbAvatar).getVisibility());
        assertTrue(BitmapFactory.decodeFile(SAMPLE).sameAs(avatar(home)));
    }

    @Test
    public void anAvatarAddressWithoutSchemeLoadsNothing() throws Exception
    {
        storeSession();
        // The saved session is JSON; only its avatar is replaced, with an address that has no
        // scheme.
        JSONObject data = new JSONObject(SessionManager.getSavedToken(app));
        SessionManager.saveSession(app, data.put("avatar", "www.portal-alpha.example/files/amy.png").toString());
        // With current cleared, the activity has only the edited saved session to go on.
        SessionManager.current = null;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View progress = home.findViewById(R.id.pbAvatar);
        // Passing means the failed load still ends by hiding the progress bar.
        waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLayoutsBorderColourFramesTheAvatar()
    {
        // Sets a red border 4 units wide through layout attributes rather than setters.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.borderColor, "#ffff0000")
                .addAttribute(R.attr.borderWidth, "4").build();
        RoundedImageView view = new RoundedImageView(app, attrs);
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        view.setImageBitmap(image);
        view.layout(0, 0, 40, 40);
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // The pixel at x = 4, mid-height on the left edge, must be the border's red and not the
        // white image beneath.
        assertEquals(Color.RED, drawn.getPixel(4, 20));
    }

    @Test
    public void logoutEndsTheTokenAndOpensLogin() throws Exception
    {
        HomeActivity home = home();
        String token = SessionManager.current.getToken();
        home.findViewById(R.id.btnLogout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // The session's token must no longer be live on the portal, and the saved session entry
        // must be gone.
        assertFalse(portal.live(token));
        assertTrue(home.isFinishing());
        assertEquals(null, app.getSharedPreferences("com.mc.online.sg.session_pref_key", 0).getString("mce_session", null));
    }

    @Test
    public void aFailedLogoutShowsThePortalsMessage() throws Exception
    {
        HomeActivity home = home();
        // Ending the token first makes the button's logout fail at the portal. The portal's
        // message must then show in a MessageDialog while Home stays open and starts nothing.
        new UserService(home).logout();
        home.findViewById(R.id.btnLogout).performClick();
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("dialog") instanceof MessageDialog);
        assertEquals("Your session has expired, please log in again.", shownMessage(home));
        assertFalse(home.isFinishing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Opens the dialog, fills both fields and presses OK. Idling lets the click run, but the
     * portal's answer arrives later.
     */
    private void changePassword(HomeActivity home, String oldPass, String newPass)
    {
        home.findViewById(R.id.btnChangePassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.etOldPassword)).setText(oldPass);
        ((TextView) dialog.findViewById(R.id.etNewPassword)).setText(newPass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void changePasswordSendsOnlyValidPasswords() throws Exception
    {
        HomeActivity home = home();
        // "ab" fails the local check, so only the invalid-password toast shows.
        changePassword(home, "amy1234", "ab");
        assertEquals(home.getString(R.string.err_invalid_password), ShadowToast.getTextOfLatestToast());
        changePassword(home, "wrong1", "amy5678");
        waitUntil(() -> shownDialog(home) != null);
        assertEquals("The old password is not correct.", shownMessage(home));
        // One change_passwd reached the portal, from the wrong-password attempt; the invalid one
        // was never sent.
        assertEquals(1, portal.actions.stream().filter("change_passwd"::equals).count());
        changePassword(home, "amy1234", "amy5678");
        // Only a correct old password makes the portal store the new one.
        waitUntil(() -> home.getString(R.string.msg_password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("amy5678", portal.password("amy"));
    }

    @Test
    public void lmsOpensTheSignedSsoUrl() throws Exception
    {
        HomeActivity home = home();
        home.findViewById(R.id.btnLms).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        String token = SessionManager.current.getToken();
        // Expects the order user, sch, tm, token, auth. Auth is encoded in the URL, since Base64
        // output can hold '+', '/' and '='.
        assertEquals("https://portal.example/login/sso.aspx?user=amy&sch=5001&tm=" + uri.getQueryParameter("tm")
                + "&token=" + token + "&auth=" + Uri.encode(uri.getQueryParameter("auth")), uri.toString());
        String signed = "user=amy&sch=5001&tm=" + uri.getQueryParameter("tm") + "&token=" + token;
        // auth is the Base64 HMAC-SHA1 of the encoded query without auth, keyed with the string
        // the test passes.
        assertEquals(HmacSigner.hmacSha1Base64(NetworkUtils.encode(signed), "YOUR_HMAC_KEY"), uri.getQueryParameter("auth"));
        // tm is in Unix seconds and must be within 60 seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(uri.getQueryParameter("tm"))) < 60);
    }

    @Test
    public void noUsableSessionOpensLogin() throws Exception
    {
        // With nothing stored, Home opens login and finishes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        storeCountry();
        // A stored "{}" is a session without the expected fields; Home opens login and removes the
        // saved entry.
        SessionManager.saveSession(app, "{}");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals(null, app.getSharedPreferences("com.mc.online.sg.session_pref_key", 0).getString("mce_session", null));

        // the panel shown with no session opens login once
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches ProfileFragment at once. With no session it starts login a single
        // time, so the second call finds nothing.
        host.getFragmentManager().beginTransaction().add(new ProfileFragment(), "profile").commitNow();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}

/*
 * Robolectric tests for WebAppActivity. They check that it loads its url in the WebView fragment
 * tagged home_webview with the session token appended, and that the Up button finishes it. They
 * drive the activity through the JsBridge object registered on that WebView: opening popups,
 * setting the title, reloading and handing downloads to the resource viewer. Empty and non-url
 * addresses make it finish. Most assertions read the url that the shadow WebView recorded last.
 */
package com.mc.online.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.JsBridge;
import com.mc.online.sg.custom.ModuleInfo;
import com.mc.online.sg.data.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebAppActivityTest extends PortalTest
{
    private WebAppActivity open(Intent intent)
    {
        return Robolectric.buildActivity(WebAppActivity.class, intent.setClass(app, WebAppActivity.class)).setup().get();
    }

    private static ShadowWebView web(WebAppActivity activity)
    {
        // The activity uses the platform FragmentManager, not the support one, and the WebView is
        // the fragment's root view.
        return shadowOf((WebView) activity.getFragmentManager().findFragmentByTag("home_webview").getView());
    }

    private static String token()
    {
        // Read on each call, so it gives the token of whatever session is current at that moment.
        return SessionManager.current.getToken();
    }

    @Test
    public void moduleLoadsWithItsTokenAndUpGoesBack() throws Exception
    {
        storeSession();
        ModuleInfo module = SessionManager.getSession(app).getModules().get(1);
        WebAppActivity activity = open(new Intent().putExtra("url", module.getUrl()).putExtra("title", module.getTitle()));
        // The module url has no query, so the token is joined with "?"; the popup item below
        // already has ?id=7 and gets "&token=" instead.
        assertEquals(module.getUrl() + "?token=" + token(), web(activity).getLastLoadedUrl());
        assertEquals("Homework", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
        // android.R.id.home is the Up button of the action bar; selecting it must finish the
        // activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeOpensPopupsSetsTitleReloadsAndDownloads() throws Exception
    {
        storeSession();
        SessionManager.getSession(app);
        String news = "http://www.portal-alpha.example/lead/mobile/news.aspx";
        WebAppActivity activity = open(new Intent().putExtra("url", news).putExtra("title", "News"));
        ShadowWebView web = web(activity);
        // The same object the page's scripts call under the name "JsBridge".
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("JsBridge");

        String item = "http://www.portal-alpha.example/lead/mobile/item.aspx?id=7";
        bridge.popup(item, "Item", 0);
        Intent popup = nextStarted(activity);
        assertEquals(WebAppActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(item, popup.getStringExtra("url"));
        // Opening the intent the popup produced shows that the new activity appends the token as
        // "&token=" because the item url already has a query.
        assertEquals(item + "&token=" + token(), web(open(popup)).getLastLoadedUrl());

        // An empty url gives the malformed-url toast.
        bridge.popup("", "Item", 0);
        assertEquals(app.getString(R.string.err_malformed_url), ShadowToast.getTextOfLatestToast());

        bridge.setTitle("Chapter 2");
        assertEquals("Chapter 2", activity.getSupportActionBar().getTitle());

        ((WebView) activity.getFragmentManager().findFragmentByTag("home_webview").getView()).loadUrl("about:blank");
        // The bridge is called from another thread, as page scripts call it; reload must hand its
        // work to the main looper, so nothing loads until that looper is idled.
        Thread page = new Thread(bridge::reload);
        page.start();
        page.join();
        assertEquals("about:blank", web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the news url is loaded again, with the current token.
        assertEquals(news + "?token=" + token(), web.getLastLoadedUrl());

        String file = "http://www.portal-alpha.example/files/notes.txt";
        // A download of text/plain with length 5 is not shown in place but opens
        // WebResourceViewActivity with the same url.
        web.getDownloadListener().onDownloadStart(file, "", "", "text/plain", 5);
        Intent viewer = nextStarted(activity);
        assertEquals(WebResourceViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(file, viewer.getStringExtra("url"));
    }

    @Test
    public void emptyOrNonUrlFinishes()
    {
        // Both an empty string and text that is no url make the activity finish at once.
        assertTrue(open(new Intent().putExtra("url", "")).isFinishing());
        assertTrue(open(new Intent().putExtra("url", "not a url")).isFinishing());
    }
}

package com.mc.online.sg;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.JsBridge;
import com.mc.online.sg.data.SessionManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows a module page in a WebView, signed in with the session's token, with JsBridge for the
 * page's calls into the app.
 */
public class WebAppFragment extends Fragment
{
    /**
     * Told the fragment's arguments when it attaches.
     */
    public interface OnDetailFragmentAttachedListener
    {
        public void onDetailFragmentAttached(Bundle arguments);
    }

    private WebView webView;

    public static WebAppFragment newInstance(String url, String title)
    {
        WebAppFragment fragment = new WebAppFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof OnDetailFragmentAttachedListener)
        {
            ((OnDetailFragmentAttachedListener) activity).onDetailFragmentAttached(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(activity), "JsBridge");
        // links open in this WebView rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(activity, WebResourceViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        try
        {
            loadUrlWithToken();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            Toast.makeText(activity, R.string.err_malformed_url, Toast.LENGTH_LONG).show();
        }
        return webView;
    }

    /**
     * Loads the url with the session's token added as the "token" query parameter.
     */
    public void loadUrlWithToken() throws MalformedURLException
    {
        URL url = new URL(getArguments().getString("url"));
        String separator = (url.getQuery() == null) ? "?" : "&";
        final String tokenUrl = url + separator + "token=" + SessionManager.current.getToken();
        // JsBridge.reload calls this off the UI thread, where the WebView must not be touched
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(tokenUrl);
            }
        });
    }
}

/*
 * Opens a signed URL through an ACTION_VIEW intent. launchLms builds the portal URL from the
 * current session's login name and user id. launchUrl appends tm, the current Unix time in
 * seconds, and the session token, then signs them with HmacSigner and appends the signature as
 * auth.
 */
package com.mc.online.sg.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mc.online.sg.data.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class LmsLauncher{
	
	public static void launchLms(Context context){
		// launch according to the user id and login name
        String lmsUrl = "https://portal.example/login/sso.aspx?user="+SessionManager.current.getLoginName()+"&sch="+SessionManager.current.getUserId();
        LmsLauncher.launchUrl(context, lmsUrl);
	}
	
	public static void launchUrl(Context context, String lmsUrl){
		try {
			String launchUri = null;
			
			URL url = new URL(lmsUrl);
			String query = url.getQuery();
			if(query==null)
				query = "";
			
			String queryString = "tm="+String.valueOf(System.currentTimeMillis()/1000)+
					"&token="+SessionManager.current.getToken();
			
			// The signed text is the URL's existing query followed by tm and token; for a query of
			// "a=1" it is "a=1&tm=…&token=…", and the auth parameter itself is never part of it.
			String queryStringToSend = (query.isEmpty() ? "" : query+"&") + queryString;
			
			try {
				queryStringToSend = URLDecoder.decode(queryStringToSend.replace("+", " "), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String auth = HmacSigner.hmacSha1Base64(NetworkUtils.encode(queryStringToSend), "YOUR_HMAC_KEY");
			String authQueryString = "&auth="+URLEncoder.encode(auth, "utf-8");

			// Picks "&" or "?" so the added parameters join an existing query or start a new one.
			if(!query.isEmpty())
				launchUri = lmsUrl + "&" + queryString + authQueryString;
			else
				launchUri = lmsUrl + "?" + queryString + authQueryString;
        	
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(launchUri)));

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}

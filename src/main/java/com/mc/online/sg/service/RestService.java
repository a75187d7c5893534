/*
 * Sends HTTP requests built from an ordered list of key/value parameters and parses a 200 response
 * body as a JSONObject. The constructor seeds that list with time, device, OS and installation
 * entries. Subclasses append more with addParam and then call get, post or upload. get moves the
 * parameters into the URL query, post sends them as a form body, and upload sends them as
 * multipart parts followed by files. Each request carries an Authorization header signed over the
 * same list. Checked I/O, URL and TLS failures become NetworkException, while JSONException from
 * parsing reaches the caller.
 */
package com.mc.online.sg.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.mc.online.ph.R;
import com.mc.online.sg.files.FileSource;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.util.NetworkUtils;
import com.mc.online.sg.util.FileUtils;
import com.mc.online.sg.util.HmacSigner;
import com.mc.online.sg.util.InstallationId;
import com.mc.online.sg.util.LegacySslSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General REST service class with utility methods.
 */
public class RestService 
{
	protected String url;
	/**
	 * Raw text of the most recent 200 response body, kept after request or upload returns.
	 */
	protected String lastResponse;
	/**
	 * Ordered parameters shared by buildQuery, buildAuthToken and the multipart parts; duplicates
	 * are kept and sent in insertion order.
	 */
	protected ArrayList<Pair<String, String>> params;
	protected ArrayList<Pair<String, String>> pendingParams;
    protected Context context;

	/**
	 * Reads the stream line by line with the platform default charset and appends a newline after
	 * every line, so a body of {} comes back as {} plus a newline. An IOException part way through
	 * is printed and the text read so far is returned; the stream is closed either way.
	 */
	private static String readStream(InputStream is) 
	{
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String inputLine;
        StringBuilder sb = new StringBuilder();
        try 
        {
			while ((inputLine = br.readLine()) != null) 
			{
			   sb.append(inputLine).append("\n");
			}
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
        finally
        {
        	try 
			{
				is.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
        }
        return sb.toString();
	}

    public enum HttpMethod{ GET, POST };

	/**
	 * Opens a connection to the url field, adds the signed Authorization header, writes params as
	 * a form body for POST, and returns the parsed 200 body. GET writes no body, so its parameters
	 * must already be in url, which get() arranges before calling this.
	 */
	public JSONObject request(HttpMethod method) throws NetworkException, JSONException
	{
		HttpURLConnection urlConnection = null;

		try
		{
			URI uri = new URI(url);
			// Only an https scheme, compared case-insensitively, gets an HttpsURLConnection and
			// the TLS handling; any other scheme is opened as a plain HttpURLConnection.
			if(uri.getScheme().toLowerCase().equals("https"))
			{
				urlConnection = (HttpsURLConnection) uri.toURL().openConnection();
				// Below API 21 a TLS SSLContext with the default key and trust managers (the null
				// arguments) replaces the connection's socket factory. API 19 and lower get it
				// wrapped in LegacySslSocketFactory, the else branch runs only on API 20, and API
				// 21 and up keep the platform default.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					// Custom TLS setup for pre-Lollipop devices
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, null, new SecureRandom());
					SSLSocketFactory socketFactory;
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
					{
						socketFactory = new LegacySslSocketFactory(sslContext.getSocketFactory());
					}
					else
					{
						socketFactory = sslContext.getSocketFactory();
					}
					((HttpsURLConnection)urlConnection).setSSLSocketFactory(socketFactory);
				}
			}
			else
			{
				urlConnection = (HttpURLConnection) uri.toURL().openConnection();
			}
			// Connect waits up to 15000 ms and each read up to 60000 ms; expiry raises
			// SocketTimeoutException, which maps to err_timeout below.
			urlConnection.setConnectTimeout(15 * 1000); //15 sec timeout
			urlConnection.setReadTimeout(60 * 1000);//60sec read timeout
			urlConnection.setRequestProperty("Connection", "close");
			// The signature covers params as they stand at this moment, the same list the POST
			// body is built from just below.
			urlConnection.setRequestProperty("Authorization", "MCE " + buildAuthToken());

            // The body is written only when params is non-empty, which the constructor's four
            // entries normally ensure. With no params the request method is never set and
            // HttpURLConnection sends a GET.
            if(method == HttpMethod.POST && params.size() > 0)
            {
                String postQuery = buildQuery();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod(method.toString());
                // Fixed-length streaming sends the body without buffering it and requires exactly
                // this many bytes to be written. The count therefore comes from getBytes() on the
                // same string printed below, not from its char length.
                urlConnection.setFixedLengthStreamingMode(postQuery.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(postQuery);
                out.close();
            }

			// getResponseCode returns error statuses instead of throwing, so only exactly 200
			// succeeds; a 201 or a 404 both end in the default NetworkException.
			int statusCode = urlConnection.getResponseCode();
			if(statusCode == HttpURLConnection.HTTP_OK)
			{
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				lastResponse = RestService.readStream(in);
				Log.v("RestService", "Response:" + lastResponse);
                in.close();
                // A body that is not a JSON object throws JSONException, which is not caught here
                // and reaches the caller after the finally block disconnects.
                return new JSONObject(lastResponse);
			}
			else
			{
				throw new NetworkException();
			}
		}
		catch (MalformedURLException e)
		{
		    // MalformedURLException and SocketTimeoutException are IOException subclasses, so they
		    // must be caught before the general IOException branch to get their own codes.
		    e.printStackTrace();
            // These branches pass an R.string id as errorCode and leave the message null, while
            // the IOException branch keeps the original message instead.
            throw new NetworkException(R.string.err_malformed_url);
		}
		catch (SocketTimeoutException e)
		{
		    e.printStackTrace();
			throw new NetworkException(R.string.err_timeout);
		}
		catch (IOException e)
		{
		    e.printStackTrace();
			throw new NetworkException(e.getMessage());
		}
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            throw new NetworkException(R.string.err_url_syntax);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new NetworkException(R.string.err_tls_algo);
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
            throw new NetworkException(e.getMessage());
        }
		finally 
		{
            // urlConnection stays null if URI parsing or openConnection failed, so disconnect runs
            // only for an opened connection, after the result or exception is already fixed.
            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
		}

	}

	/**
	 * Uploads file to server with name file and any extra default parameter
	 * as multi-part upload.
	 * 
	 * @return (JSONObject)server call result
	 */
	public JSONObject upload(FileSource paths[]) throws NetworkException, JSONException
	{
		// Builds the multipart body by hand: one part per params entry, then one part per file,
		// each opened by the boundary declared in the Content-Type header, then a closing marker.
		HttpURLConnection uploadConnection = null;
		try
		{
			URI url = new URI(this.url);
			if(url.getScheme().toLowerCase().equals("https"))
			{
				uploadConnection = (HttpsURLConnection) url.toURL().openConnection();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					// Custom TLS setup for pre-Lollipop devices
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, null, new SecureRandom());
					SSLSocketFactory socketFactory;
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
					{
						socketFactory = new LegacySslSocketFactory(sslContext.getSocketFactory());
					}
					else
					{
						socketFactory = sslContext.getSocketFactory();
					}
					((HttpsURLConnection)uploadConnection).setSSLSocketFactory(socketFactory);
				}
			}
			else
			{
				uploadConnection = (HttpURLConnection) url.toURL().openConnection();
			}
            // The connect timeout here is 600000 ms; this method has no SocketTimeoutException
            // branch, so a timeout lands in the IOException catch with its own message.
            uploadConnection.setConnectTimeout(10 * 60 * 1000);//10 min
            uploadConnection.setDoInput(true);
			uploadConnection.setDoOutput(true);
			uploadConnection.setUseCaches(false);
    	    uploadConnection.setRequestMethod("POST");
			uploadConnection.setRequestProperty("Authorization", "MCE " + buildAuthToken());
			uploadConnection.setRequestProperty("connection", "close");
	        // This boundary must match, character for character, the one written before each part
	        // and in the closing marker, or the server cannot split the parts.
	        uploadConnection.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + "*****************************************");
			DataOutputStream dos = new DataOutputStream(uploadConnection.getOutputStream());

			//params
			for(Pair<String, String> pair : params)
			{
	            // Each param becomes a part: boundary line, Content-Disposition naming the field,
	            // a blank line, then the value. writeBytes keeps only the low byte of each char,
	            // so the value is turned into UTF-8 bytes first.
	            dos.writeBytes("--" + "*****************************************" + "\r\n");
	            dos.writeBytes("Content-Disposition: form-data; name=" + "\"" + pair.first + "\"" + "\r\n");
	            dos.writeBytes("\r\n");
	            dos.write(pair.second.getBytes("UTF-8"));
	            dos.writeBytes("\r\n");
			}

			//files
			int bufferSize = 0;
			byte[] buffer = null;
			// An empty array yields a body of only the param parts followed by the closing
			// boundary.
			for(FileSource file : paths)
			{
                String name = file.getName();
                String extension = FileUtils.getExtension(name);
                String mimeType = null;
                // The MIME type is looked up from the name's extension in MimeTypeMap; with no
                // extension or an unknown one, the part carries no Content-Type header.
                if(extension != null && extension.isEmpty() == false)
                {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                InputStream fileStream = file.openStream();
				dos.writeBytes("--" + "*****************************************" + "\r\n");
	            // Every file goes under the same field name "file", so several files arrive as
	            // repeated fields; this line is encoded as UTF-8 so non-ASCII file names keep
	            // their characters.
	            dos.write(("Content-Disposition: form-data; name=\"file\";filename=" 
	            		        + "\"" + name + "\"" + "\r\n").getBytes("UTF-8"));
                if(mimeType != null && mimeType.isEmpty() == false)
                {
                    dos.writeBytes("Content-Type: " + mimeType + "\r\n");
                }
		        dos.writeBytes("\r\n");
		        bufferSize = 4096;
		        buffer = new byte[bufferSize];
		        // Copies the file in 4096-byte chunks; the loop stops once read returns -1 at end
		        // of stream, or 0.
		        int bytesRead = fileStream.read(buffer, 0, bufferSize);
		        while(bytesRead > 0)
		        {
		            dos.write(buffer, 0, bytesRead);
		            bytesRead = fileStream.read(buffer, 0, bufferSize);
		        }
		        dos.writeBytes("\r\n");
		        fileStream.close();
		    }

			// The closing boundary has a trailing -- that marks the end of the multipart body.
			dos.writeBytes("--" + "*****************************************" + "--" + "\r\n");
		    dos.flush();
		    dos.close();
	        
	        // Reading the status code sends the body and waits for the reply; the same rule as in
	        // request applies, where only 200 succeeds.
	        int statusCode = uploadConnection.getResponseCode();
	        Log.v("RestService", "Status Code:" + statusCode);

            if(statusCode == HttpURLConnection.HTTP_OK)
            {
                InputStream inputStream = new BufferedInputStream(uploadConnection.getInputStream());
                lastResponse = RestService.readStream(inputStream);
                Log.v("RestService", "Response:" + lastResponse);
                inputStream.close();
                return new JSONObject(lastResponse);
            }
            else
            {
                throw new NetworkException();
            }
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			throw new NetworkException(R.string.err_malformed_url);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new NetworkException(e.getMessage());
		} 
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            throw new NetworkException(R.string.err_url_syntax);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new NetworkException(R.string.err_tls_algo);
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
            throw new NetworkException(e.getMessage());
        }
		finally
		{
			if(uploadConnection != null)
	    	{
	    		uploadConnection.disconnect();
	    	}
		}
	}

	/**
	 * Appends without replacing, so adding an existing key sends it twice, both in the body or
	 * query and in the signed token.
	 */
	public void addParam(String key, String value)
	{
		params.add(new Pair<String, String>(key, value));
	}

	/**
	 * Seeds params with four entries that go with every call. tm is whole seconds at construction
	 * time (5999 ms gives 5) and stays fixed for the life of the instance; the other three are
	 * device, os and client_id.
	 */
	public RestService(Context ctx, String url)
	{
	    this.url = url;
	    context = ctx;
	    params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("tm", String.valueOf(System.currentTimeMillis() / 1000L)));
        params.add(new Pair<String, String>("device", Build.MANUFACTURER + " " + Build.MODEL));
        params.add(new Pair<String, String>("os", "Android " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE));
		params.add(new Pair<String, String>("client_id", InstallationId.getInstallationId(ctx)));
		pendingParams = new ArrayList<Pair<String, String>>();
        Log.v("RestService", "URL:" + url);
	}
	
	/**
	 * Convenient method for uploading file.
	 * 
	 * @return (JSONObject)server response
	 */
	public JSONObject uploadFile(File path) throws NetworkException, JSONException
	{
		// Wraps the single file in a FileSource built with the stored context and sends it through
		// upload, together with the current params.
		return upload(new FileSource[] { new FileSource(context, path) });
	}

    public JSONObject post() throws NetworkException, JSONException
    {
        return request(HttpMethod.POST);
		
	}

    public JSONObject get() throws NetworkException, JSONException
    {
        // Moves params into the query string by rewriting the url field in place, which request
        // then opens; an empty query leaves url unchanged.
        String queryStr = buildQuery();
        if(queryStr.length() > 0)
        {
            this.url = this.url + "?" + queryStr;
        }
        return request(HttpMethod.GET);
    }

	public String buildQuery()
	{
	    // Joins key=value pairs with &, URL-encoding only the values as UTF-8 while keys are
	    // copied as they are. For (action, get_schools) and (passwd, a b&c) it returns
	    // action=get_schools&passwd=a+b%26c.
	    StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		if(params.size() > 0)
        {
			for(Pair<String, String> pair : params)
	        {
			    // isFirst keeps the separator off the front, so & appears only between pairs.
			    if(isFirst == false)
	        	{
	        		sb.append("&");
	        	}
	            try 
	            {
					sb.append(pair.first).append("=").append(URLEncoder.encode(pair.second, "UTF-8"));
				}
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				isFirst = false;
	        }
        }
        return sb.toString();
	}

    /**
     * Generates the token used with the Authorization header of HTTP requests,
     * signed over all parameters in insertion order.
     */
	protected String buildAuthToken()
	{
	    // Uses the raw values, unlike buildQuery: the same two pairs give
	    // action=get_schools&passwd=a b&c before NetworkUtils.encode and the HMAC step. Reordering
	    // addParam calls therefore changes the token.
	    StringBuilder sb = new StringBuilder();
	    int len = params.size();
	    for(int i = 0; i < len; i++)
	    {
	        sb.append(params.get(i).first).append("=").append(params.get(i).second);
	        // No & follows the last pair, and an empty params list gives an empty string to sign.
	        if(i < len - 1)
            {
                sb.append("&");
            }
	    }
	    // The signed result is placed after "MCE " in the Authorization header by both request and
	    // upload.
	    return HmacSigner.hmacSha1Base64(NetworkUtils.encode(sb.toString()), "REST_SECRET_PLACEHOLDER");
	}
}

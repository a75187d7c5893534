/*
 * Downloads a remote file into external storage and offers helpers for file sizes, extensions and
 * media type checks. downloadFile picks a folder under the public Pictures directory and delegates
 * to downloadTo. downloadTo checks that storage is mounted, derives the file name from the URL,
 * creates the folder and streams the response into it. It returns a Result holding the saved
 * file's canonical path, or a Result built from a string resource on failure, instead of throwing.
 */
package com.mc.online.sg.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;

public class FileUtils {
	public static Result downloadFile(Context context, String remoteUrl){
	
		// guessFileName works from the URL alone, since no content disposition or MIME type is
		// passed; downloadTo repeats the check so it can also be called directly.
		String fileName = URLUtil.guessFileName(remoteUrl, null, null);
		if(fileName.isEmpty()){
			return new Result(context.getString(R.string.err_empty_filename));
		}
		
		// Save to Pictures
		File savePath = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"mceducation/mcolms");

		return FileUtils.downloadTo(context, remoteUrl, savePath);
	}
	
	public static Result downloadTo(Context context, String remoteUrl, File targetPath){
		Result result = null;
		
		
		if(!FileUtils.isExternalStorageMounted()) {
			result = new Result(context.getString(R.string.err_external_not_writable));
		}
		else {

				HttpURLConnection mimeConnection = null;
				BufferedInputStream input = null;
				FileOutputStream output = null;
				try {

					String fileName = URLUtil.guessFileName(remoteUrl, null, null);
					if(fileName.isEmpty()){
						return new Result(context.getString(R.string.err_empty_filename));
					}
					
					// mkdirs returns false when it creates nothing, so the exists test keeps an
					// already present folder from counting as a failure.
					if(!targetPath.exists() && !targetPath.mkdirs()) {
						return new Result(context.getString(R.string.err_create_directory));
					}
			        
					// Handles secured connections
					URI uri = new URI(remoteUrl);
			        if(uri.getScheme().toLowerCase().equals("https")) {
			        	mimeConnection = (HttpsURLConnection) uri.toURL().openConnection();
			        } else {
			        	mimeConnection = (HttpURLConnection) uri.toURL().openConnection(); 
			        }
			        
					BitmapFactory.Options outMetadata = new BitmapFactory.Options();
					outMetadata.inJustDecodeBounds = true;
					
					input = new BufferedInputStream(mimeConnection.getInputStream());
					
					// Target
					File downloadTo = new File(targetPath, fileName);
					// A file of the same name already in the target folder is overwritten.
					output = new FileOutputStream(downloadTo);

					byte[] buffer = new byte[4096];
					int numRead;
					while((numRead = input.read(buffer))!=-1){
						output.write(buffer, 0, numRead);
					}
					
					// Returning from inside the try still runs the finally block, so the streams
					// are closed before the caller gets the path.
					return new Result(0, downloadTo.getCanonicalPath());
					
			
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} finally {
					// Closed and disconnected on every path, success or failure.
					try {
						if(output != null)
							output.close();
						if(input != null)
							input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(mimeConnection != null)
						mimeConnection.disconnect();
				}
				
				return new Result(context.getString(R.string.err_unexpected));
		}
		
		return result;
	}
	
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Values below one unit, including negative ones, are printed as plain bytes, such as "999
		// B".
		if (bytes < unit) return bytes + " B";
		// exp is the largest power of the unit not above bytes; for 1536 with si false,
		// log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is "Ki" and the result is
		// "1.5 KiB", while si true gives "1.5 kB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	public static String getExtension(String fileName) {
	    String extension = "";
	
	    // Uses the last dot, so "a.tar.gz" gives "gz", while "notes" and "name." both give "".
	    int i = fileName.lastIndexOf('.');
	    if (i >= 0) {
	        extension = fileName.substring(i+1);
	    }
	    
	    return extension;
	}
	
	public static boolean isExternalStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static boolean isVideoFileName(String fileName){
	    // Matching is case-insensitive and checks only the suffix; null gives false.
	    return (fileName!=null && (
	    							fileName.toLowerCase().endsWith(".3gp") ||
	    							fileName.toLowerCase().endsWith(".mp4") ||
	    							fileName.toLowerCase().endsWith(".mov")
	    							));
	}
	
	public static boolean isVideoMimeType(String mimeType){
	    return (mimeType!=null && mimeType.toLowerCase().startsWith("video/"));
	}
	
	public static boolean isImageFileName(String fileName){
	    return (fileName!=null && (
	    							fileName.toLowerCase().endsWith(".jpg") ||
	    							fileName.toLowerCase().endsWith(".jpeg") ||
	    							fileName.toLowerCase().endsWith(".gif") ||
	    							fileName.toLowerCase().endsWith(".png")
	    							));
	}
	
	public static boolean isImageMimeType(String mimeType){
	    return (mimeType!=null && mimeType.toLowerCase().startsWith("image/"));
	}
}

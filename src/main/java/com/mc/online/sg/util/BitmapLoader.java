package com.mc.online.sg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;

public class BitmapLoader{
	
    /**
     * Expects options filled by a bounds-only decode. Returns the largest power of two that keeps
     * both halved dimensions above the target. Example: 4000x3000 into 500x500 goes 1, 2, 4 and
     * stops once 2000/4 is no longer above 500, so it decodes at 1000x750.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > targetHeight || width > targetWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) > targetHeight
                    && (halfWidth / sampleSize) > targetWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Downloads to a temp file in the cache directory, decodes a downsampled copy, and fits it
     * into width x height with the aspect ratio kept. It then applies the EXIF rotation. Returns
     * null on any URL or download error or content that does not decode, and the temp file is
     * deleted in every case.
     */
    public static Bitmap loadScaledBitmap(Context context, String remoteUrl, float width, float height){
		
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection mimeConnection = null;
		File tempFile = null;
		
        try {
        	// Handles secured connections
			URI uri = new URI(remoteUrl);
	        if(uri.getScheme().toLowerCase().equals("https")) {
	        	mimeConnection = (HttpsURLConnection) uri.toURL().openConnection();
	        } else {
	        	mimeConnection = (HttpURLConnection) uri.toURL().openConnection(); 
	        }
	        
			BitmapFactory.Options outMetadata = new BitmapFactory.Options();
			outMetadata.inJustDecodeBounds = true;
			
			// The image goes to disk first because the bounds decode, the full decode and the EXIF
			// read each reopen the source, which a network stream cannot do.
			input = new BufferedInputStream(mimeConnection.getInputStream());
			tempFile = File.createTempFile("img", null, context.getCacheDir());
			
			// Target
			output = new FileOutputStream(tempFile);

			byte[] buffer = new byte[4096];
			int numRead;
			while((numRead = input.read(buffer))!=-1){
				output.write(buffer, 0, numRead);
			}
			
	        // List Image Dimensions
	        String imagePath = tempFile.getAbsolutePath();
	        BitmapFactory.decodeFile(imagePath, outMetadata);
	        
	        int imageHeight = outMetadata.outHeight;
	        int imageWidth = outMetadata.outWidth;
	        int scaleWidth = imageWidth;
	        int scaleHeight = imageHeight;
			// Example: 4000x3000 (ratio 1.33) into 800x800 (ratio 1.0). The ratio is larger, so
			// the width becomes 800 and the height 600.
			float ratio = (float) imageWidth / (float)imageHeight;
	        float ratioIndicator = width / height;
	        
	        // Scale the dimension by keeping the aspect ratio
	        if(imageHeight>height || imageWidth>width){
	        	if(ratio<ratioIndicator) {
	        		// extend vertically
	        		scaleHeight = (int)height;
	        		scaleWidth = (int)(imageWidth*(height/imageHeight));
	        	}
	        	else if(ratio>ratioIndicator) {
	        		// extend horizontally
	        		scaleHeight = (int)((width/imageWidth)*imageHeight);
	        		scaleWidth = (int)width;
	        	}
	        	else{
	        		scaleHeight = (int)height;
	        		scaleWidth = (int)width;
	        	}
	        }
	
	        // Decode updated size
	        outMetadata.inSampleSize = BitmapLoader.calculateSampleSize(outMetadata, scaleWidth, scaleHeight);
	        // The second decode returns pixels at the sample size set just above.
	        outMetadata.inJustDecodeBounds = false;
	        
	        // Read image with sampling 
	        Bitmap rawBitmap = BitmapFactory.decodeFile(imagePath, outMetadata);
	        // Content that is no image decodes to null, with no size to scale to.
	        if (rawBitmap == null)
	        	return null;
	
	        // Create the blank bitmap with exact dimensions
	        Bitmap scaledBitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);
	
	        // outWidth and outHeight now hold the sampled size from the second decode, so these
	        // factors stretch the sampled bitmap to the exact target size.
	        float scaleX = (float) scaleWidth / outMetadata.outWidth;
	        float scaleY = (float) scaleHeight / outMetadata.outHeight;
	        float pivotPointX = scaleWidth / 2.0f;
	        float pivotPointY = scaleHeight / 2.0f;
	
	        Matrix matrix = new Matrix();
	        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY );
	
	        Canvas canvas = new Canvas(scaledBitmap);
	        canvas.setMatrix(matrix);
	
	        // Drawing centred on the pivot keeps the image centred after scaling about that same
	        // point.
	        canvas.drawBitmap(rawBitmap, pivotPointX-rawBitmap.getWidth()/2, pivotPointY-rawBitmap.getHeight()/2, new Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));

	        // Rotate according to the EXIF orientation
	        try {
				ExifInterface exif = new ExifInterface(imagePath);
		        // Orientations 6, 3 and 8 map to 90, 180 and 270 degrees. Any other value,
		        // including the default 0, leaves an identity rotation.
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	
		        Log.d("EXIF", "Exif: " + orientation);
		        Matrix rotation = new Matrix();
		        if(orientation==6){
		            rotation.postRotate(90);
		            Log.d("EXIF", "Exif: " + orientation);
		        }
		        else if(orientation==3){
		            rotation.postRotate(180);
		            Log.d("EXIF", "Exif: " + orientation);
		        }
		        else if(orientation==8){
		            rotation.postRotate(270);
		            Log.d("EXIF", "Exif: " + orientation);
		        }
		        // A 90 or 270 degree rotation swaps the width and height of the returned bitmap.
		        scaledBitmap = Bitmap.createBitmap(
		        			        				scaledBitmap, 0, 0,
		        			        				scaledBitmap.getWidth(),
		        			        				scaledBitmap.getHeight(), 
		        			        				rotation, 
		        			        				true
		        			        			);
			} catch (IOException e) {
				// If the EXIF data cannot be read, the unrotated scaled bitmap is still returned.
				e.printStackTrace();
			}

	        return scaledBitmap;

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			try {
				if(output !=null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The output stream is closed before the temp file is deleted.
			if(tempFile!=null)
				tempFile.delete();
			try {
				if(input !=null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(mimeConnection!=null)
				mimeConnection.disconnect();
		}
		
        return null;
    }
}

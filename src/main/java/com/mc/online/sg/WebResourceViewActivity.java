package com.mc.online.sg;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.BitmapCache;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.util.BitmapLoader;
import com.mc.online.sg.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * An activity to display resources downloaded from the web
 */
public class WebResourceViewActivity extends Activity {

    /**
     * Kept as fields so onDestroy can cancel whichever tasks are still running.
     */
    protected ImageLoadTask imageTask;
    protected SaveResourceTask saveTask;

    /**
     * One cache per activity instance; loadBitmap checks it before fetching.
     */
    private final BitmapCache bitmapCache = new BitmapCache();

    // allowed resource types
    protected final List<String> documentExtensions = Arrays.asList(
            "txt", "html","htm", "xhtml", "xml"
    );
    /**
     * Entries are lower case because the URL's extension is lower-cased before lookup.
     */
    protected final List<String> imageExtensions = Arrays.asList(
            "jpg", "jpeg","png", "gif", "bmp"
    );

    /**
     * Cancels the image loading task if it is running
     */
    public void cancelImageTask() {
        if (imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING) {
            imageTask.cancel(true);
            imageTask = null;
        }
    }

    /**
     * Cancels the save resource task if it is running;
     * clears the task
     */
    public void cancelSaveTask() {
        if (saveTask != null && saveTask.getStatus() == AsyncTask.Status.RUNNING) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        final String url = startIntent.getStringExtra("url");
        if (url != null && !url.isEmpty()) {
            // Lower-cased so "PNG" matches "png"; an extension in neither list leaves the activity
            // with no content view.
            String fileType = FileUtils.getExtension(url).toLowerCase();
            // Image URLs get the image layout with save and close buttons; document URLs get a
            // full-screen WebView instead.
            if (imageExtensions.indexOf(fileType) > -1) {
                setContentView(R.layout.activity_image_resource_view);
                imageTask = new ImageLoadTask((ImageView) findViewById(R.id.imageToDisplay));
                imageTask.execute(url);
                View saveButton = findViewById(R.id.btnSaveImage);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click starts a new download; the field keeps only the latest, which
                        // is the one onDestroy can cancel.
                        saveTask = new SaveResourceTask();
                        saveTask.execute(url);
                    }
                });
                findViewById(R.id.btnCloseImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } else if (documentExtensions.indexOf(fileType) > -1) {
                WebView webView = new WebView(this);
                webView.setLayoutParams(
                        new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.MATCH_PARENT,
                                ActionBar.LayoutParams.MATCH_PARENT
                        )
                );
                webView.loadUrl(url);
                setContentView(webView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel all the running tasks if they are not yet done
        cancelImageTask();
        cancelSaveTask();
    }


    /**
     * A task that runs in the background, loads an
     * image from a url and displays it in an imageview.
     * The screen dimensions are passed to the bitmap loader.
     */
    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        // references to the imageview and the screen dimensions
        private final WeakReference<ImageView> imageViewRef;
        /**
         * The screen size is read once, in the constructor, and handed to BitmapLoader as the
         * target size for scaling.
         */
        private float screenHeight, screenWidth;

        /**
         * Constructor.
         *
         * @param image the image view
         */
        public ImageLoadTask(ImageView image) {
            super();
            // Held weakly so a task that outlives its view does not keep it alive; if the view is
            // gone, showBitmap does nothing.
            imageViewRef = new WeakReference<ImageView>(image);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }

        /**
         * Loads a bitmap from an image url.
         *
         * @param params the image url as the "first" parameter
         * @return the loaded bitmap if the parameter is a valid image url
         *         null otherwise
         */
        protected Bitmap loadBitmap(String... params) {
            Bitmap userBitmap = null;
            String url = params[0];
            // A URL failing Patterns.WEB_URL returns null without touching the cache or the
            // network.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                userBitmap = bitmapCache.getBitmap(url);
                if (userBitmap == null) {
                    userBitmap = BitmapLoader.loadScaledBitmap(getApplicationContext(), url, screenWidth, screenHeight);
                    // Only successful loads are cached, so a URL that failed is fetched again next
                    // time.
                    if (userBitmap != null) {
                        bitmapCache.put(url, userBitmap);
                    }
                }
            }
            return userBitmap;
        }

        /**
         * Displays the loaded bitmap and runs on
         * the main UI thread
         * @param bitmap the bitmap loaded by loadBitmap
         */
        protected void showBitmap(Bitmap bitmap) {
            // A null bitmap leaves the progress bar showing and the save and close buttons hidden.
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    // Save and close only become visible once an image is actually on screen.
                    findViewById(R.id.btnSaveImage).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnCloseImage).setVisibility(View.VISIBLE);
                    findViewById(R.id.wv_progressbar).setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }

    /**
     * Downloads the resource from the web
     */
    class SaveResourceTask extends AsyncTask<String, Void, Result> {

        /**
         * Downloads the resource from the web. Expects the url as
         * the "first" param.
         *
         * @param params the url as first param
         * @return Result object
         */
        protected Result downloadResource(String... params) {
            // The URL must be the first parameter; any further ones are ignored.
            return FileUtils.downloadFile(getApplicationContext(), params[0]);
        }

        /**
         * Displays the result in a toast.
         * @param result output from doInBackground
         */
        protected void showSaveResult(Result result) {
            // A positive code means failure and the message is the error; otherwise the message is
            // appended after the success text.
            if (result.getCode() > 0) {
                Toast.makeText(WebResourceViewActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(WebResourceViewActivity.this, getString(R.string.msg_save_success_to) +
                        " " + result.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            return downloadResource(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            showSaveResult(result);
        }
    }
}

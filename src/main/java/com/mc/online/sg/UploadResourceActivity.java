/*
 * Shows files that another app shares into this one and uploads them. onCreate starts the splash
 * screen for a result with request code 1. Every onResume checks the session and starts the login
 * screen with the same code when there is none. showResource runs only when a code-1 result is
 * RESULT_OK. It reads the shared streams, shows the first accepted file's name and preview with
 * the combined size, and wires the upload button to an UploadTask over the accepted files. On
 * success it opens the dispatch page for the returned batch id in a fresh task, and onDestroy
 * cancels a running upload.
 */
package com.mc.online.sg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.exception.AppReinitException;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.exception.UserDataInvalidException;
import com.mc.online.sg.task.TaskListener;
import com.mc.online.sg.task.UploadTask;
import com.mc.online.sg.files.FileSelection;
import com.mc.online.sg.files.FileSource;
import com.mc.online.sg.util.FileUtils;
import com.mc.online.sg.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the external resource upload activity. Accepts
 * resources passed to it by other activities.
 */
public class UploadResourceActivity extends AppCompatActivity {

    // task used in uploading resources.
    private UploadTask uploadTask;

    /**
     * Displays the name, size and preview of the passed resources.
     */
    private void showResource() {
        // The layout is set here rather than in onCreate, so nothing is shown until a screen
        // returns RESULT_OK. Each later OK result calls this again and rebuilds the layout and
        // listeners.
        setContentView(R.layout.activity_upload_resource);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Context context = this.getApplicationContext();
        List<Uri> streams = new ArrayList<Uri>();
        // Only shares that carry a MIME type are read. A single share adds its one EXTRA_STREAM
        // uri and a multiple share takes the whole list. Any other action leaves the list empty,
        // so only the bare layout appears.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                streams.add(imageUri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        long totalSize = 0L;
        String firstFileName = "";
        // A multiple share without its stream list has none.
        int numStreams = streams == null ? 0 : streams.size();
        if (numStreams > 0) {
            // The array is sized for every stream even though some may be rejected below; it is
            // trimmed once the loop ends.
            final FileSource[] fileList = new FileSource[numStreams];
            int i = 0;
            for (Uri imageUri: streams) {
                if (imageUri.getScheme().equals("content")) {
                    // The column order matters: getString(0), getLong(1) and getString(2) below
                    // read name, size and MIME type by position.
                    String columnNames[] = new String[] {
                            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE
                    };
                    Cursor cursor = getContentResolver().query(imageUri, columnNames, null, null, null);
                    FileSource resourceData = new FileSource(context, imageUri);
                    InputStream rawImage = resourceData.openStream();
                    // A content stream that cannot be opened, or that the provider gives no cursor
                    // or row for, is skipped and i does not advance, so later entries fill its
                    // slot; the upload takes the first i slots only.
                    if (rawImage != null && cursor != null && cursor.moveToFirst()) {
                        fileList[i] = resourceData;
                        // The name and preview come from the first accepted entry, not the first
                        // shared one, because a rejected stream leaves i at 0.
                        if (i == 0) {
                            firstFileName = cursor.getString(0);
                            String mimeType = cursor.getString(2);
                            if (FileUtils.isImageMimeType(mimeType)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 8; // decode at 1/8th of the original size
                                Bitmap imagePreview = BitmapFactory.decodeStream(rawImage, null, options);
                                ((ImageView) this.findViewById(R.id.resPreview)).setImageBitmap(imagePreview);
                            } else if (FileUtils.isVideoMimeType(mimeType)) {
                                ((ImageView) this.findViewById(R.id.resPreview)).setImageResource(R.drawable.file_video);
                            }
                        }
                        // The size is the provider's SIZE column, not a count of the bytes read.
                        totalSize += cursor.getLong(1);
                        i++;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The upload opens its own stream, so this one is only for the check and preview.
                    if (rawImage != null) {
                        try {
                            rawImage.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (imageUri.getScheme().equals("file") && !isPrivateFile(new File(imageUri.getPath()))) {
                    File resourceFile = new File(imageUri.getPath());
                    fileList[i] = new FileSource(context, resourceFile);
                    if (i == 0) {
                        firstFileName = resourceFile.getName();
                        if (FileUtils.isImageFileName(firstFileName)) {
                            ((ImageView) this.findViewById(R.id.resPreview)).setImageURI(imageUri);
                        } else if (FileUtils.isVideoFileName(firstFileName)) {
                            ((ImageView) this.findViewById(R.id.resPreview)).setImageResource(R.drawable.file_video);
                        }
                    }
                    totalSize += resourceFile.length();
                    i++;
                }
            }
            // For example, three streams with the second rejected give a files array of length 2,
            // holding the first and third.
            final FileSource[] files = Arrays.copyOf(fileList, i);
            // The count uses numStreams, the number shared, not i. Three shared streams give
            // "a.jpg and 2 more" even when fewer were accepted.
            String fileName = (numStreams > 1) ? firstFileName + " and " + (numStreams - 1) + " more" : firstFileName;
            ((TextView) this.findViewById(R.id.tvResName)).setText(fileName);
            ((TextView) this.findViewById(R.id.tvResSize)).setText(FileUtils.formatFileSize(totalSize, false));

            this.findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click builds a new task, and the field keeps the latest so cancelUpload
                    // can stop it. The listener looks up the progress bar and button once, when it
                    // is created.
                    uploadTask = new UploadTask(getApplicationContext(), new TaskListener<String>() {
                        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbResource);
                        Button uploadButton = (Button) findViewById(R.id.btnUpload);
                        @Override
                        public void onStart() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            uploadButton.setEnabled(false);
                            uploadButton.setText(R.string.uploading);
                        }
                        @Override
                        public void onResult(Result<String> result) {
                            // A positive code means failure, and its message is shown. Zero or
                            // below is treated as success.
                            if (result.getCode() > 0) {
                                Toast.makeText(UploadResourceActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                // On success the first item is the batch id, passed through
                                // NetworkUtils.encode into the dispatch page URL on the country's
                                // host.
                                String batchId = result.getItems().get(0);

                                try {
                                    Toast.makeText(UploadResourceActivity.this, getString(R.string.msg_upload_success), Toast.LENGTH_LONG).show();

                                    // getCountry can throw AppReinitException; then the session is
                                    // cleared and country selection is started instead.
                                    CountryInfo countryInfo = CountryStore.getInstance().getCountry(UploadResourceActivity.this);
                                    Intent intent = new Intent();
                                    intent.setClass(UploadResourceActivity.this, WebAppActivity.class);
                                    intent.putExtra("url", "https://" + countryInfo.getHost() + "/lead/mobile/uploaddispatch/index.aspx?batch_id="  + NetworkUtils.encode(batchId));
                                    intent.putExtra("title", getString(R.string.upload_to));
                                    // These flags clear the existing task, so back from the web
                                    // page does not return to this screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } catch (AppReinitException e) {
                                    SessionManager.clearSession(UploadResourceActivity.this);
                                    startActivity(new Intent(UploadResourceActivity.this, SelectCountryActivity.class));
                                }
                            }
                            // This runs after both outcomes and restores the button for another
                            // attempt.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            uploadButton.setEnabled(true);
                            uploadButton.setText(R.string.upload);
                        }
                    });
                    // Only the accepted, trimmed files go to the task; the second argument is
                    // passed as null.
                    FileSelection param = new FileSelection(files, null);
                    uploadTask.execute(param); // upload the selected files
                }
            });
        }
    }

    /**
     * Tells whether a file lies inside this application's data directory.
     */
    private boolean isPrivateFile(File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before comparing. With a
            // data dir of /d/app, the path /d/app/f/x is private, while /d/appx/x is not, because
            // the prefix must end in a separator.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is reported as private, so showResource rejects it.
            return true;
        }
    }

    private void cancelUpload()
    {
        // kill the task if it is running.
        if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is shared by the splash and login screens, so either one's OK result shows the
        // resource, and any other result ends the activity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                showResource();
            } else {
                Toast.makeText(this, R.string.err_login_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume still runs right after this and may also start the login screen with the same
        // code.
        startActivityForResult(new Intent(this, SplashScreenActivity.class), 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelUpload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                Intent intent = new Intent(this, HomeActivity.class);
                // Home clears this task instead of going back, so the sharing app's stack is not
                // returned to.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The session is fetched only for the exceptions it may throw. Invalid user data is
            // cleared before login is requested again.
            SessionManager.getSession(this);
        } catch (LoginRequiredException e) {
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
        } catch (UserDataInvalidException e) {
            SessionManager.clearSession(this);
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
        }
    }
}

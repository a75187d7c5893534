/*
 * Shows the signed-in user's profile panel with name, role, avatar, logout button and app name,
 * and lets the user replace the avatar or sign out. onCreateView reads the stored session through
 * SessionManager; if that fails it opens LoginActivity and returns no view, and onActivityCreated
 * then stops early. Otherwise onActivityCreated downloads the avatar with ImageLoadTask. Tapping
 * the avatar opens an image picker whose answer reaches onActivityResult, which turns the picked
 * URI into a file path and uploads it with AvatarUploadTask. Both avatar listeners share the
 * fade-in animation loaded in onCreate and the pbAvatar progress bar, and onDestroy stops
 * whichever of the three tasks is still running.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.dialog.MessageDialog;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.exception.UserDataInvalidException;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.data.UserSession;
import com.mc.online.sg.task.AvatarUploadTask;
import com.mc.online.sg.task.ImageLoadTask;
import com.mc.online.sg.task.LogoutTask;
import com.mc.online.sg.task.TaskListener;

import java.lang.ref.WeakReference;

public class ProfileFragment extends Fragment
{        
    /**
     * Loaded once in onCreate and started on the avatar view by both the download and the upload
     * listener; onCreate runs before either task can report.
     */
    private Animation fadeInAnimation = null; 
    /**
     * Set only when the session has a non-empty avatar, so it can stay null for the fragment's
     * whole life.
     */
    private ImageLoadTask avatarTask;
    private AvatarUploadTask uploadTask;
    /**
     * Package-private, and replaced on every logout tap, so only the most recent logout task can
     * be cancelled.
     */
    LogoutTask logoutTask;
    
    /**
     * Cancels with interruption and drops the reference only while the task is RUNNING; a pending
     * or finished task keeps its reference, which onDestroy leaves alone.
     */
    private void cancelAvatarLoad() 
    {
        if (avatarTask != null)
        {
            if (avatarTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                avatarTask.cancel(true); 
                avatarTask = null;
            }
        } 
    } 
    
    /**
     * Same rule as cancelAvatarLoad, applied to the upload started from the image picker result.
     */
    private void cancelAvatarUpload() 
    {
        if (uploadTask != null)
        {
            if (uploadTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                uploadTask.cancel(true); 
                uploadTask = null;
            }
        } 
    } 
    
    /**
     * Same rule again, applied to the task started by the logout button.
     */
    private void cancelLogout() 
    {
        if (logoutTask != null)
        {
            if (logoutTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                logoutTask.cancel(true); 
                logoutTask = null;
            }
        } 
    } 
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // With no view, onCreateView found no usable session and has already opened the login page.
        if (getView() == null)
        {
            return;
        }
        
        try 
        {
            // Throws the same two exceptions that onCreateView handles, so a session that has
            // changed since the view was built still sends the user to login.
            final UserSession session = SessionManager.getSession(activity);
            
            // An empty avatar string skips the download, and the image the layout declares stays
            // in place.
            if (!session.getAvatar().isEmpty())
            {
                // Looked up through the activity rather than the fragment's view, so it finds the
                // first view with this id anywhere in the host's hierarchy.
                final ImageView avatarView = (ImageView) activity.findViewById(R.id.userAvatar);
                avatarTask = new ImageLoadTask(getActivity(), new TaskListener<Bitmap>()
                {
                    // Resolved once, when the listener is built, so a later change to the layout
                    // is not seen; the null checks cover a layout without pbAvatar.
                    private ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.pbAvatar);
                    // Held weakly so a download still running does not keep the image view alive;
                    // onResult checks get() for null before using it.
                    private final WeakReference<ImageView> avatarRef;
    
                    {
                        avatarRef = new WeakReference<ImageView>(avatarView);
                    }
    
                    @Override
                    public void onStart()
                    {
                        if (progressBar != null)
                        {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
    
                    @Override
                    public void onResult(Result<Bitmap> result)
                    {
                        // Only the first item of the result is used, and it is used only when the
                        // result and its item list are both present.
                        if (avatarRef != null && result != null && result.getItems() != null)
                        {
                            Bitmap bitmap = result.getItems().get(0);
                            if (bitmap != null)
                            {
                                ImageView imageView = avatarRef.get();
                                if (imageView != null)
                                {
                                    imageView.setImageBitmap(bitmap);
                                    imageView.startAnimation(fadeInAnimation);
                                }
                            }
                        }
                        // Hidden whether or not a bitmap arrived, so a failed download does not
                        // leave the spinner showing.
                        if (progressBar != null)
                        {
                            progressBar.setVisibility(View.GONE);
                        } 
                    }
                });
                // The session's avatar value is the task's only argument.
                avatarTask.execute(session.getAvatar());
            }
        } 
        catch (LoginRequiredException e)
        {
            // Request code 1 has no branch in onActivityResult below, so the login result goes to
            // the default Fragment handling.
            startActivityForResult(new Intent(activity, LoginActivity.class), 1);
        }
        catch (UserDataInvalidException e)
        {
            // The stored session is cleared first, so the data that failed to parse is not read
            // again after login.
            SessionManager.clearSession(activity);
            startActivityForResult(new Intent(activity, LoginActivity.class), 1);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 4 comes from the avatar click; a cancelled pick or any other code goes to the
        // default handling.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK)
        {
            Uri uri = data.getData();
            // Asks the provider for the MediaStore DATA column, because the upload task is given a
            // file path rather than the content URI.
            Cursor cursor = getActivity().getContentResolver().query(uri, 
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            String filePath = null;
            if (cursor != null)
            {
                // Only the first row is read, and the cursor is closed whether or not a row was
                // found.
                if (cursor.moveToFirst())
                {
                    filePath = cursor.getString(0);
                }
                cursor.close();
            }
            // A provider with no cursor, row or path leaves the avatar as it is.
            if (filePath == null)
            {
                return;
            }
            
            final ImageView avatarView = (ImageView) getActivity().findViewById(R.id.userAvatar);
            // Built the same way as the download listener: a weak reference to the avatar view and
            // the progress bar resolved at construction.
            uploadTask = new AvatarUploadTask(getActivity(), new TaskListener<Bitmap>()
            {
                private ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.pbAvatar);
                private final WeakReference<ImageView> avatarRef;
    
                {
                    avatarRef = new WeakReference<ImageView>(avatarView);
                }
    
                @Override
                public void onStart()
                {
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
    
                @Override
                public void onResult(Result<Bitmap> result)
                {
                    // A positive code means failure, and its message is shown as a long toast
                    // while the old avatar stays. Zero or less counts as success, and the first
                    // item is taken as the new bitmap.
                    if (result.getCode() > 0)
                    {
                        Toast toast = Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        Bitmap bitmap = result.getItems().get(0);
                        if (avatarRef != null && bitmap != null)
                        {
                            ImageView imageView = avatarRef.get();
                            if (imageView != null)
                            {
                                imageView.setImageBitmap(bitmap);
                                imageView.startAnimation(fadeInAnimation);
                            }
                        }
                    }
                    
                    // Hidden on both success and failure.
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    } 
                }
            });
            uploadTask.execute(filePath);
        } 
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needs an attached activity for its context, which onCreate has.
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();
        try 
        {
            // Read before anything is inflated, so a missing or invalid session skips straight to
            // the catch blocks and the method returns null.
            UserSession session = SessionManager.getSession(activity);
            View profilePanel = inflater.inflate(R.layout.fragment_profile_panel, container, false);
            TextView userNameView = (TextView) profilePanel.findViewById(R.id.tvUserFullName);
            // Upper-cased with the device's default locale.
            userNameView.setText(session.getUserName().toUpperCase());
            
            // set role label
            ((TextView) profilePanel.findViewById(R.id.tvRole)).setText(getResources().getString(session.getRoleLabel()));
            
            // select image for avatar
            profilePanel.findViewById(R.id.userAvatar).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 4);
                }
            });
            
            // setup for logout process
            View button = profilePanel.findViewById(R.id.btnLogout);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A new dialog is made on every tap and is shared only with the listener of
                    // that tap's task.
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    logoutTask = new LogoutTask(activity, new TaskListener()
                    {
                        @Override
                        public void onStart()
                        {
                            // Shown from onStart, so it is up before the task's work begins.
                            progressDialog.setMessage(getString(R.string.signout));
                            progressDialog.show();
                        }

                        @SuppressWarnings("rawtypes")
                        @Override
                        public void onResult(Result result)
                        {
                            // Dismissed first, so neither outcome leaves the dialog showing.
                            progressDialog.dismiss();
                            
                            // Read again when the result arrives instead of using the activity
                            // captured when the view was built.
                            Activity activity = getActivity();
                            // A positive code means the logout failed: the message is shown in a
                            // dialog and the user stays signed in.
                            if (result.getCode() > 0)
                            {
                                MessageDialog dialog = MessageDialog.newInstance(result.getMessage());
                                dialog.show(activity.getFragmentManager(), "dialog");
                            }
                            else
                            {
                                // The local session is cleared only after a successful logout.
                                SessionManager.clearSession(activity); // clear user session
                                
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TOP with NEW_TASK starts login on its own, and finishing
                                // the host means Back cannot return to the profile.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                activity.finish();
                            }
                        }
                    });
                    // Takes no arguments; the task works out what to send itself.
                    logoutTask.execute();
                }
            });
            
            // set application version
            ((TextView) profilePanel.findViewById(R.id.tvAppVersion)).setText(getString(R.string.app_name) + " 3.4.4");
            return profilePanel;
        } 
        catch (LoginRequiredException e)
        {
            startActivityForResult(new Intent(activity, LoginActivity.class), 1);
        }
        catch (UserDataInvalidException e)
        {
            SessionManager.clearSession(activity);
            startActivityForResult(new Intent(activity, LoginActivity.class), 1);
        }
        // Reached only through the catch blocks; onActivityCreated treats a null view as the sign
        // to do nothing.
        return null;
    }
    
    @Override
    public void onDestroy()
    {
        // Tasks still running are cancelled so their listeners do not touch views of a destroyed
        // fragment; tasks that have already finished are left alone.
        super.onDestroy();
        cancelAvatarLoad();
        cancelAvatarUpload();
        cancelLogout();
    }
}

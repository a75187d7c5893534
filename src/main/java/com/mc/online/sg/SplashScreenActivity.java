/*
 * Acts as the startup gate: it checks the network, then on every resume runs a chain of background
 * tasks before opening Home or returning to a caller. The country list task comes first, and code
 * 99 stops the chain with a non-cancellable update dialog. Next a stored country is required, or
 * country selection opens. ProfileLoadTask then runs, and a null result sends the user to login.
 * TokenFetchTask runs last: on success the session is saved and, after one second, Home opens or
 * RESULT_OK goes back to the caller; on failure a reset button appears that clears the session and
 * opens login. getCallingActivity decides between the two ways out, and the handler and task
 * fields are shared across resumes.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.dialog.UpdateDialogFragment;
import com.mc.online.sg.exception.AppReinitException;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.data.CountryInfo;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.task.CountryListTask;
import com.mc.online.sg.task.ProfileLoadTask;
import com.mc.online.sg.task.TaskListener;
import com.mc.online.sg.task.TokenFetchTask;
import com.mc.online.sg.util.NetworkUtils;

public class SplashScreenActivity extends Activity
{
    /**
     * Each task field is replaced on every resume after the old task is cancelled.
     */
    private CountryListTask countryTask;
    private ProfileLoadTask initTask;
    private TokenFetchTask validateTask;
    /**
     * Created on the main thread, so its delayed step runs there and can touch views and finish
     * the activity.
     */
    private final Handler handler = new Handler();
    
    /**
     * Like the other two cancel helpers, it acts only on a RUNNING task and keeps the reference
     * otherwise.
     */
    private void cancelCountryTask() 
    {
        if (countryTask != null)
        {
            if (countryTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                countryTask.cancel(true); 
                countryTask = null;
            }
        } 
    } 
    
    private void cancelInitTask() 
    {
        if (initTask != null)
        {
            if (initTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                initTask.cancel(true); 
                initTask = null;
            }
        } 
    } 
    
    private void cancelValidateTask() 
    {
        if (validateTask != null)
        {
            if (validateTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                validateTask.cancel(true); 
                validateTask = null;
            }
        } 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Code 1 is the login page opened while this activity was itself started for a result. On
        // success, the same "result" extra the normal path sends goes up to the caller; otherwise
        // the splash stays open and onResume runs the chain again.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Intent intent = new Intent();
                intent.putExtra("result", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } 
        else if (requestCode == 3)
        {
            // ignored
        } 
        else 
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        
        // Calling finish inside onCreate ends the activity without running onResume, so the task
        // chain never starts without a network.
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            Toast toast = Toast.makeText(this, getString(R.string.err_no_network), Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
        else
        {
            // setup for login flow
            findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // The session is cleared before login opens, so the next run of the chain
                    // starts from an empty session.
                    SessionManager.clearSession(SplashScreenActivity.this);
    
                    if (getCallingActivity() == null) // not started for result
                    {
                        // Login opens on top while the splash stays underneath; coming back
                        // resumes the splash and runs the chain again.
                        startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                    }
                    else // started for result
                    {
                        // open login page for result
                        startActivityForResult(new Intent(SplashScreenActivity.this, LoginActivity.class), 1);
                    }
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Pending delayed steps on the handler are removed only in onResume, not here.
        cancelCountryTask();
        cancelValidateTask();
        cancelInitTask();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Runs on every resume, so coming back from the login or country pages reruns the whole
        // chain. A chain still running from before is stopped first, with its delayed move on.
        cancelCountryTask();
        cancelInitTask();
        cancelValidateTask();
        handler.removeCallbacksAndMessages(null);
        countryTask = new CountryListTask(this, new TaskListener<CountryInfo>() 
        {
            @Override
            public void onStart() 
            {
            }

            @Override
            public void onResult(Result<CountryInfo> result) 
            {
                // Code 99 hides both progress views and shows a dialog that cannot be dismissed,
                // which ends the chain at this step.
                if (result.getCode() == 99)
                {
                    findViewById(R.id.tv_progressbar).setVisibility(View.GONE);
                    findViewById(R.id.wv_progressbar).setVisibility(View.GONE);
                    DialogFragment dialog = new UpdateDialogFragment();
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "dialog");
                }
                else
                {
                    try 
                    {
                        // check for a selected country
                        CountryStore.getInstance().getCountry(SplashScreenActivity.this);
                        
                        // Both later tasks get the application context rather than this activity.
                        initTask = new ProfileLoadTask(getApplicationContext(), new TaskListener() 
                        {
                            @Override
                            public void onStart() 
                            {
                                TextView progressLabel = (TextView) findViewById(R.id.tv_progressbar);
                                progressLabel.setText(R.string.msg_init);
                                findViewById(R.id.wv_progressbar).setVisibility(View.VISIBLE);
                            }
        
                            @SuppressWarnings("rawtypes")
                            @Override
                            public void onResult(Result result) 
                            {
                                findViewById(R.id.wv_progressbar).setVisibility(View.GONE);
                                
                                // Only a null result counts as missing: any non-null result goes
                                // on to the token fetch, whatever its code.
                                if (result != null)
                                {
                                    validateTask = new TokenFetchTask(getApplicationContext(), new TaskListener<String>() 
                                    {
                                        @Override
                                        public void onStart() 
                                        {
                                            TextView progressLabel = (TextView) findViewById(R.id.tv_progressbar);
                                            progressLabel.setText(R.string.msg_validate);
                                            findViewById(R.id.wv_progressbar).setVisibility(View.VISIBLE);
                                        }
        
                                        @Override
                                        public void onResult(Result<String> result) 
                                        {
                                            findViewById(R.id.wv_progressbar).setVisibility(View.GONE);
                                            
                                            // show the error and allow a reset
                                            if (result.getCode() > 0)
                                            {
                                                findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
                                                TextView errorMessage = (TextView) findViewById(R.id.tv_progressbar);
                                                errorMessage.setText(result.getMessage());
                                            }
                                            else
                                            {
                                                TextView progressLabel = (TextView) findViewById(R.id.tv_progressbar);
                                                progressLabel.setText(R.string.msg_loading);
            
                                                // The first item of the token result is stored as
                                                // the session.
                                                SessionManager.saveSession(SplashScreenActivity.this, result.getItems().get(0));
                                                // Waits one second while "loading" is shown; a
                                                // resume before then removes this step through
                                                // removeCallbacksAndMessages.
                                                handler.postDelayed(new Runnable() 
                                                {    
                                                    @Override
                                                    public void run() 
                                                    {
                                                        if (getCallingActivity() == null) // not started for result
                                                        {
                                                            // Finished once Home is started, so back from Home leaves the app.
                                                            startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class));
                                                            finish();
                                                        }
                                                        else // started for result
                                                        {
                                                            // Carries the same "result" extra as the code 1
                                                            // branch, so the caller sees one answer whichever
                                                            // path led here.
                                                            Intent intent = new Intent();
                                                            intent.putExtra("result", true);
                                                            setResult(Activity.RESULT_OK, intent);
                                                            finish(); // return to the caller
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    });
                                    validateTask.execute();
                                }
                                else
                                {
                                    // Same choice as the reset button: plain login when this
                                    // activity was started normally, login for result code 1 when
                                    // a caller waits for an answer.
                                    if (getCallingActivity() == null) // not started for result
                                    {
                                        startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                                    }
                                    else // started for result
                                    {
                                        // open login page for result
                                        startActivityForResult(new Intent(SplashScreenActivity.this, LoginActivity.class), 1);
                                    }
                                }
                            }
                        });
                        initTask.execute();
                    } 
                    catch (AppReinitException e) 
                    {
                        // open country selection page
                        startActivity(new Intent(SplashScreenActivity.this, SelectCountryActivity.class));
                    }
                }
            }
        });
        // Only the country list task is started here; each later task is started from the listener
        // of the one before it.
        countryTask.execute();
    }
}

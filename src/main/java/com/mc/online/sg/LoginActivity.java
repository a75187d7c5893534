/*
 * Runs the login screen. On creation it fetches the school list in the background and, once it
 * arrives, attaches it as the school field's suggestions, so a school is chosen only by picking a
 * suggestion. The login button checks school, user name and password in that order, then runs
 * LoginTask, showing progress and disabling the button while it runs. On success the first
 * returned item is saved as the session before the screen moves on.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.custom.SchoolSearchAdapter;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.model.school.School;
import com.mc.online.sg.task.LoginTask;
import com.mc.online.sg.task.SchoolListTask;
import com.mc.online.sg.task.TaskListener;
import com.mc.online.sg.util.InputValidator;

/**
 * Login page: pick a school from the portal's list, enter user name and password. It opens Home,
 * or returns RESULT_OK to a caller that started it for result.
 */
public class LoginActivity extends Activity
{
    /**
     * Set only by a pick from the suggestions, never by typed text alone; it stays null until the
     * first pick.
     */
    private School school;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final AutoCompleteTextView schoolView = (AutoCompleteTextView) findViewById(R.id.actSchool);
        new SchoolListTask(this, new TaskListener<School>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onResult(Result<School> result)
            {
                // A positive code means the list failed to load. Only a toast shows and the field
                // gets no adapter, so no school can be picked.
                if (result.getCode() > 0)
                {
                    Toast.makeText(LoginActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
                else
                {
                    final SchoolSearchAdapter adapter = new SchoolSearchAdapter(LoginActivity.this, result.getItems());
                    schoolView.setAdapter(adapter);
                    schoolView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // The adapter maps the clicked position to its School, whose full name
                            // then replaces the typed text.
                            school = adapter.getSchool(position);
                            schoolView.setText(school.getFullName());
                            schoolView.dismissDropDown();
                        }
                    });
                }
            }
        }).execute();

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });
    }

    private void login()
    {
        String userName = ((TextView) findViewById(R.id.etUserName)).getText().toString();
        String password = ((TextView) findViewById(R.id.etPassword)).getText().toString();
        // Stays 0 when every check passes, since a string resource id is never 0. Otherwise it
        // holds the first failing check's message: with no school picked and a bad password, only
        // err_no_school is shown.
        int error = 0;
        if (school == null)
        {
            error = R.string.err_no_school;
        }
        else if (!InputValidator.isValidUsername(userName))
        {
            error = R.string.err_invalid_username;
        }
        else if (!InputValidator.isValidPassword(password))
        {
            error = R.string.err_invalid_password;
        }
        if (error != 0)
        {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // Arguments go in the order user name, school uuid, password. School is non-null here
        // because the checks above return early otherwise.
        new LoginTask(this, new TaskListener<String>()
        {
            @Override
            public void onStart()
            {
                // Runs before the request starts. The button stays disabled until onResult, so a
                // second tap cannot send a second login in the meantime.
                findViewById(R.id.pbLogin).setVisibility(View.VISIBLE);
                findViewById(R.id.btnLogin).setEnabled(false);
            }

            @Override
            public void onResult(Result<String> result)
            {
                // Restored on both outcomes so a failed login can be retried.
                findViewById(R.id.pbLogin).setVisibility(View.GONE);
                findViewById(R.id.btnLogin).setEnabled(true);
                if (result.getCode() > 0)
                {
                    Toast.makeText(LoginActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The session string is the first of the result's items; it is saved before
                    // Home starts so that Home can read it.
                    SessionManager.saveSession(LoginActivity.this, result.getItems().get(0));
                    // getCallingActivity is non-null only when this activity was started for
                    // result; the caller then resumes with RESULT_OK instead of Home being opened.
                    if (getCallingActivity() != null) // started for result
                    {
                        setResult(RESULT_OK);
                    }
                    else
                    {
                        // A new task for Home, so back from Home does not return to a splash left
                        // behind this page.
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    // Both branches finish, so back never returns to this page after a successful
                    // login.
                    finish();
                }
            }
        }).execute(userName, school.getUuid(), password);
    }
}

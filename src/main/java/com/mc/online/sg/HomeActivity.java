/*
 * Builds the home screen from the stored session. If the session can't be read, it sends the user
 * to LoginActivity and stops, and it clears the saved session first when that session's data is
 * invalid. Otherwise the session's modules fill a grid, and tapping one opens WebAppActivity for
 * that module. One button hands off to LmsLauncher and another opens a change-password dialog.
 * That dialog checks both passwords locally, then runs ChangePasswordTask and shows either the
 * portal's message or a success toast, while back shows ExitDialogFragment instead of closing at
 * once.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.ColorGridAdapter;
import com.mc.online.sg.custom.ModuleInfo;
import com.mc.online.sg.custom.Result;
import com.mc.online.sg.data.SessionManager;
import com.mc.online.sg.dialog.ExitDialogFragment;
import com.mc.online.sg.dialog.MessageDialog;
import com.mc.online.sg.exception.LoginRequiredException;
import com.mc.online.sg.exception.UserDataInvalidException;
import com.mc.online.sg.task.ChangePasswordTask;
import com.mc.online.sg.task.TaskListener;
import com.mc.online.sg.util.InputValidator;
import com.mc.online.sg.util.LmsLauncher;

import java.util.List;

/**
 * Home: the profile panel, the session's modules in a grid, change password and the LMS.
 */
public class HomeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Final so the grid's click listener can index the same list the adapter shows; grid
        // positions match list indices.
        final List<ModuleInfo> modules;
        try
        {
            modules = SessionManager.getSession(this).getModules();
        }
        catch (LoginRequiredException e)
        {
            // Returning before setContentView means none of the view lookups below run without a
            // session.
            openLogin();
            return;
        }
        catch (UserDataInvalidException e)
        {
            // Invalid saved data is cleared so the next start does not fail the same way; a
            // missing login has nothing to clear.
            SessionManager.clearSession(this);
            openLogin();
            return;
        }
        setContentView(R.layout.activity_home);

        GridView grid = (GridView) findViewById(R.id.gridModules);
        grid.setAdapter(new ColorGridAdapter(this, modules, true));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position comes straight from the grid, so tapping position 1 passes the second
                // module's url, title and column count as the "url", "title" and "column" extras.
                ModuleInfo module = modules.get(position);
                Intent intent = new Intent(HomeActivity.this, WebAppActivity.class);
                intent.putExtra("url", module.getUrl());
                intent.putExtra("title", module.getTitle());
                intent.putExtra("column", module.getColumns());
                startActivity(intent);
            }
        });

        findViewById(R.id.btnLms).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LmsLauncher.launchLms(HomeActivity.this);
            }
        });

        findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showChangePassword();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Added under the tag "dialog", the same tag the change-password error dialog uses.
        new ExitDialogFragment().show(getFragmentManager(), "dialog");
    }

    private void openLogin()
    {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing Home means back from the login screen does not return to a screen that has no
        // session.
        finish();
    }

    private void showChangePassword()
    {
        final View form = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_password)
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String oldPass = ((TextView) form.findViewById(R.id.etOldPassword)).getText().toString();
                        String newPass = ((TextView) form.findViewById(R.id.etNewPassword)).getText().toString();
                        // Both fields must pass the same check. On either failure only a toast
                        // shows, the dialog has already closed, and nothing is sent.
                        if (!InputValidator.isValidPassword(oldPass) || !InputValidator.isValidPassword(newPass))
                        {
                            Toast.makeText(HomeActivity.this, R.string.err_invalid_password, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The three params go to changePassword in this order: token, old
                        // password, new password. The token is read from SessionManager.current
                        // when OK is pressed.
                        new ChangePasswordTask(HomeActivity.this, new TaskListener()
                        {
                            @Override
                            public void onStart()
                            {
                            }

                            @SuppressWarnings("rawtypes")
                            @Override
                            public void onResult(Result result)
                            {
                                // Any positive code is a failure with a message to show, whether
                                // it is the portal's "err" or the task's own 9 or 999; zero means
                                // the change went through.
                                if (result.getCode() > 0)
                                {
                                    MessageDialog.newInstance(result.getMessage()).show(getFragmentManager(), "dialog");
                                }
                                else
                                {
                                    Toast.makeText(HomeActivity.this, R.string.msg_password_changed, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).execute(SessionManager.current.getToken(), oldPass, newPass);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

/*
 * Builds the screen for content that another app sends to this one, after the splash screen has
 * checked the session. The first creation starts SplashScreenActivity for request code 1, and
 * onActivityResult finishes the host unless that returns RESULT_OK. onCreateView fills a scope
 * spinner with public, private and custom choices, and copies plain text or a single shared image
 * from the host's intent into its views. Choosing the custom scope opens SelectUserActivity with
 * request code 5.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mc.online.ph.R;
import com.mc.online.sg.custom.ModuleAdapter;

import java.util.ArrayList;

public class ShareWithFragment extends Fragment
{
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                getActivity().finish();
            }
        }
        else
        {
            // Codes other than 1, including 5 from the user selection screen, go to the default
            // Fragment handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs on a first start only: a fragment recreated with its saved state, as on rotation,
        // has run the splash already. A result other than RESULT_OK for code 1 finishes the host
        // activity.
        if (savedInstanceState == null)
        {
            startActivityForResult(new Intent(getActivity(), SplashScreenActivity.class), 1);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_share_with, container, false);
        final Activity activity = getActivity();
        // The host activity's intent carries the shared content and its MIME type.
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Resources resources = getResources();
        
        // load scope options
        String[] labels = new String[] { resources.getString(R.string.scope_public), 
                resources.getString(R.string.scope_private), resources.getString(R.string.scope_custom) };
        // Kept in step with labels by index, so the globe goes with public, the lock with private
        // and the gear with custom.
        int[] iconIds = new int[] { R.drawable.globe, R.drawable.lock, R.drawable.gear };
        Spinner spinnerScope = (Spinner) view.findViewById(R.id.spinnerScope);
        spinnerScope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the custom scope opens another screen; choosing public or private does
                // nothing further here.
                if (position == 2)
                {
                    startActivityForResult(new Intent(activity, SelectUserActivity.class), 5);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        spinnerScope.setAdapter(new ModuleAdapter(activity, R.id.tvTitle, labels, iconIds));
        
        // retrieve data from intent and update views
        if (Intent.ACTION_SEND.equals(action) && type != null) 
        {
            // get shared text
            if ("text/plain".equals(type)) 
            {
                TextView attachedText = (TextView) view.findViewById(R.id.etSharedText);
                // Sets the text to whatever EXTRA_TEXT holds, so a missing extra leaves the field
                // with null text.
                attachedText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            } 
            else if (type.startsWith("image/"))  // get shared image
            {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) 
                {
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageAttached);
                    // The image view loads the picture straight from the shared content URI.
                    imageView.setImageURI(imageUri);
                }
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
        {
            if (type.startsWith("image/"))
            {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null)
                {
                }
            }
        }
        return view;
    }
}

package com.mc.online.sg;

import android.app.Activity;
import android.os.Bundle;

import com.mc.online.ph.R;

/**
 * Only inflates the share layout, which holds ShareWithFragment. Other apps start it with
 * ACTION_SEND (text or an image) or ACTION_SEND_MULTIPLE (images).
 */
public class ShareWithActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_with);
    }
}

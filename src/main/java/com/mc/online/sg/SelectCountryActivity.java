/*
 * Sets the country selection layout as this activity's content and has no other logic of its own.
 */
package com.mc.online.sg;

import android.app.Activity;
import android.os.Bundle;

import com.mc.online.ph.R;

public class SelectCountryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
    }
}

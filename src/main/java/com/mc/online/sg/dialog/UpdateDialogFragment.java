package com.mc.online.sg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.mc.online.ph.R;

public class UpdateDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2);
		builder.setMessage(R.string.msg_update);
		
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		// The package name comes from the activity, so the link points at the
            		// installed app's own listing; startActivity here is the fragment's.
            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            	} catch (ActivityNotFoundException e) {
            		// No app store is installed to open the link.
            		e.printStackTrace();
            	}
            }
		});
		return builder.create();
	}
}

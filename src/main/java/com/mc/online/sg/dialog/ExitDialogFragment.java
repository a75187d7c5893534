package com.mc.online.sg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.a.e;

import com.mc.online.ph.R;

public class ExitDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured as final so the click listener can reach the activity after this method
		// returns.
		final Activity activity = getActivity();
		e.a builder = new e.a(activity, 2);
		builder.a(R.string.msg_exit);
		
		builder.a(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Ends the whole activity, not just the dialog.
            	activity.finish();
            }
		});
		
		builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Only closes the dialog; the activity keeps running.
            	dialog.dismiss();
            }
		});
		return builder.b();
	}
}

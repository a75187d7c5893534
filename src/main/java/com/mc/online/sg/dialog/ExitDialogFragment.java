/*
 * Builds a confirmation dialog asking whether to exit; the positive button finishes the hosting
 * activity and the negative one only closes the dialog.
 */
package com.mc.online.sg.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.mc.online.ph.R;

public class ExitDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured as final so the button listeners can finish this same activity after the dialog
		// is shown.
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, 2);
		builder.setMessage(R.string.msg_exit);
		
		builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	activity.finish();
            }
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
		});
		return builder.create();
	}
}

package com.mc.online.sg.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.a.e;

/**
 * Shows one message with an OK button that only closes the dialog.
 */
public class MessageDialog extends DialogFragment {

	public static MessageDialog newInstance(String message) {
		MessageDialog dialog = new MessageDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		e.a builder = new e.a(getActivity(), 2);
		builder.a(getArguments().getString("message"));
		builder.a(android.R.string.ok, null);
		return builder.b();
	}
}

/*
 * Wraps a single message in a DialogFragment whose OK button just closes it.
 */
package com.mc.online.sg.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Shows one message with an OK button that only closes the dialog.
 */
public class MessageDialog extends DialogFragment {

	public static MessageDialog newInstance(String message) {
		MessageDialog dialog = new MessageDialog();
		Bundle args = new Bundle();
		// Stored in the arguments, which the framework restores when it recreates the fragment, so
		// the message survives recreation.
		args.putString("message", message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2);
		builder.setMessage(getArguments().getString("message"));
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}

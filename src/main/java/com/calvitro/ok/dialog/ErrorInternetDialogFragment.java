/*
 * A dialog fragment that shows a message with a positive button labelled by the caller and a close
 * button. newInstance stores the text, the button label and an int type in the arguments bundle,
 * and onCreateDialog reads them back, so instances need to come from newInstance or getArguments
 * is null. Pressing the positive button passes the type to the target fragment if it implements
 * ErrorInternetDialogCloseListener; otherwise it passes it to the hosting activity if that does.
 * The dialog is dismissed either way.
 */
package com.calvitro.ok.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.calvitro.ok.R;

public class ErrorInternetDialogFragment extends DialogFragment {

	private static final String TEXT = "dialogtext";
	private static final String BUTTON = "dialogButton";
	private static final String TYPE = "dialogType";

	/**
	 * Callback that receives the type given to newInstance when the positive button is pressed.
	 */
	public interface ErrorInternetDialogCloseListener {
		public abstract void onErrorInternetDialogButtonPresed(int type);
	}

	public static ErrorInternetDialogFragment newInstance(String text,
			String button, int type) {
		ErrorInternetDialogFragment f = new ErrorInternetDialogFragment();

		Bundle args = new Bundle();
		args.putString(TEXT, text);
		args.putString(BUTTON, button);
		args.putInt(TYPE, type);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String text = getArguments().getString(TEXT);
		String button = getArguments().getString(BUTTON);
		// The type is final so the anonymous click listener can capture it.
		final int type = getArguments().getInt(TYPE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(text).setPositiveButton(button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final Fragment f = getTargetFragment();
						if (f != null && f instanceof ErrorInternetDialogCloseListener) {
							((ErrorInternetDialogCloseListener) f)
									.onErrorInternetDialogButtonPresed(type);
						} else if (getActivity() != null && getActivity() instanceof ErrorInternetDialogCloseListener){
							((ErrorInternetDialogCloseListener) getActivity())
							.onErrorInternetDialogButtonPresed(type);
						}
						ErrorInternetDialogFragment.this.dismiss();
					}
				});
		builder.setNegativeButton(getActivity().getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ErrorInternetDialogFragment.this.dismiss();
					}
				});

		// The dialog is shown here, before the fragment returns it, so that its message view
		// already exists and its text can be centred.
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView) dialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		return dialog;
	}
}

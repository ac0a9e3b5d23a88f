/*
 * Builds the same two-button dialog with the same listener routing as ErrorInternetDialogFragment
 * and reuses that class's ErrorInternetDialogCloseListener. It returns the dialog unshown and
 * leaves the message at its default alignment. The arguments bundle written by newInstance must be
 * present when onCreateDialog runs.
 */
package com.calvitro.ok.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calvitro.ok.R;
import com.calvitro.ok.dialog.ErrorInternetDialogFragment.ErrorInternetDialogCloseListener;

public class ErrorInternetDialogFragmentNoV4 extends DialogFragment {

	private static final String TEXT = "dialogtext";
	private static final String BUTTON = "dialogButton";
	private static final String TYPE = "dialogType";

	public static ErrorInternetDialogFragmentNoV4 newInstance(String text,
			String button, int type) {
		ErrorInternetDialogFragmentNoV4 f = new ErrorInternetDialogFragmentNoV4();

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
		final int type = getArguments().getInt(TYPE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(text).setPositiveButton(button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final Fragment f = getTargetFragment();
						// The target fragment takes precedence. The activity is tried only when
						// the target is missing or is not a listener, and if neither qualifies the
						// press just dismisses.
						if (f != null && f instanceof ErrorInternetDialogCloseListener) {
							((ErrorInternetDialogCloseListener) f)
									.onErrorInternetDialogButtonPresed(type);
						} else if (getActivity() != null && getActivity() instanceof ErrorInternetDialogCloseListener){
							((ErrorInternetDialogCloseListener) getActivity())
							.onErrorInternetDialogButtonPresed(type);
						}
						ErrorInternetDialogFragmentNoV4.this.dismiss();
					}
				});
		builder.setNegativeButton(getActivity().getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ErrorInternetDialogFragmentNoV4.this.dismiss();
					}
				});

		// create() rather than show(), because DialogFragment displays the returned dialog itself
		// when the fragment is shown.
		return builder.create();
	}
	
	/**
	 * Only delegates to DialogFragment.show, so showing behaves exactly as in the superclass.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
}

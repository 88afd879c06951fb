/*
 * Shows a horizontal progress-bar dialog titled from a string resource id in the arguments, and
 * lets a caller push a new progress value and title through setDialogProgress. The ProgressDialog
 * is kept in a field from onCreateDialog until the view is destroyed or the dialog dismissed, and
 * updates made outside that window are ignored. Taps outside do not close it.
 */
package dk.alririo.platforms.bmp.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.alririo.platforms.bmp.R;

public class DeterminateProgressDialog extends DialogFragment {
	private static final String TITLE_KEY = "title";

	public static DeterminateProgressDialog newInstance(int titleId) {
		DeterminateProgressDialog dialog = new DeterminateProgressDialog();
		Bundle arg = new Bundle();
		arg.putInt(TITLE_KEY, titleId);
		dialog.setArguments(arg);
		return dialog;
	}

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Bmp_Dialog_Light);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// On ProgressDialog's default maximum of 100, the bar starts a tenth full before any
		// update arrives.
		progressDialog.setProgress(10);
		progressDialog.setTitle(getString(getArguments().getInt(TITLE_KEY)));
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);

		return progressDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setCanceledOnTouchOutside(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		progressDialog = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Clearing the field here as well as in onDestroyView makes later setDialogProgress calls
		// no-ops.
		progressDialog = null;
	}

	public void setDialogProgress(int progress, String progressTitle) {
		if (progressDialog != null) {
			progressDialog.setTitle(progressTitle);
			progressDialog.setProgress(progress);
		}
	}

}

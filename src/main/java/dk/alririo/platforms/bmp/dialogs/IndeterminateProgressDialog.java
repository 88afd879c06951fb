/*
 * Progress dialog inside a fragment. newInstance stores the title's string resource id in the
 * arguments, and onCreateDialog reads it back for the title. onActivityCreated then stops a touch
 * outside the dialog from closing it.
 */
package dk.alririo.platforms.bmp.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.alririo.platforms.bmp.R;

/**
 * Spinning progress dialog with a title, for work of unknown length. Sibling of
 * DeterminateProgressDialog.
 */
public class IndeterminateProgressDialog extends DialogFragment {
	private static final String TITLE_KEY = "title";

	/**
	 * titleId must be a string resource id; storing it in the arguments lets it survive the
	 * fragment being recreated.
	 */
	public static IndeterminateProgressDialog newInstance(int titleId) {
		IndeterminateProgressDialog dialog = new IndeterminateProgressDialog();
		Bundle arg = new Bundle();
		arg.putInt(TITLE_KEY, titleId);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set here, before onCreateDialog builds the dialog.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Bmp_Dialog_Light);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(getString(getArguments().getInt(TITLE_KEY)));
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		return progressDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a touch outside the dialog is affected; the back key can still cancel it.
		getDialog().setCanceledOnTouchOutside(false);
	}
}

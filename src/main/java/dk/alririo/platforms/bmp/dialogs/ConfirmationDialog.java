/*
 * Builds a yes/no alert dialog from a title, a message and an optional icon stored in the fragment
 * arguments, and passes each button press to a listener set through setOnClickListener. The
 * newInstance factories fill the argument bundle and onCreateDialog reads it back, using a
 * resource message id when present and a plain string otherwise. The listener is held only in a
 * field and onSaveInstanceState stores nothing, so a fragment recreated by the framework has no
 * listener until setOnClickListener is called again.
 */
package dk.alririo.platforms.bmp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.alririo.platforms.bmp.R;

public class ConfirmationDialog extends DialogFragment {
	private DialogInterface.OnClickListener dialogInterfaceClickListener;
	private static final String TITLE_KEY = "title";
	private static final String MESSAGE_KEY = "message";
	private static final String ICON_KEY = "icon";
	private static final String MESSAGE_STRING_KEY = "message_string";
	
	public static ConfirmationDialog newInstance(int titleId, int messageId, int iconId) {
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle arg = new Bundle();
		arg.putInt(TITLE_KEY, titleId);
		arg.putInt(MESSAGE_KEY, messageId);
		arg.putInt(ICON_KEY, iconId);
		dialog.setArguments(arg);
		return dialog;
	}

	public static ConfirmationDialog newInstance(int titleId, String message, int iconId) {
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle arg = new Bundle();
		arg.putInt(TITLE_KEY, titleId);
		arg.putString(MESSAGE_STRING_KEY, message);
		arg.putInt(ICON_KEY, iconId);
		dialog.setArguments(arg);
		return dialog;
	}

	/**
	 * No icon is stored here, so onCreateDialog falls back to android.R.drawable.ic_dialog_info.
	 */
	public static ConfirmationDialog newInstance(int titleId, int messageId) {
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle arg = new Bundle();
		arg.putInt(TITLE_KEY, titleId);
		arg.putInt(MESSAGE_KEY, messageId);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Intentionally saves no state.
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(
				getArguments().getInt(ICON_KEY, android.R.drawable.ic_dialog_info)).setTitle(
				getArguments().getInt(TITLE_KEY));

		// The int factories put MESSAGE_KEY and the String factory puts MESSAGE_STRING_KEY, so
		// containsKey picks the matching setter; a missing string shows as "".
		if (getArguments().containsKey(MESSAGE_KEY)) {
			builder.setMessage(getArguments().getInt(MESSAGE_KEY));
		}
		else {
			builder.setMessage(getArguments().getString(MESSAGE_STRING_KEY, ""));
		}

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The listener is optional; in both buttons it is called before the dialog is
				// dismissed.
				if (dialogInterfaceClickListener != null)
					dialogInterfaceClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
				getDialog().dismiss();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (dialogInterfaceClickListener != null)
					dialogInterfaceClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
				getDialog().dismiss();
			}
		});
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A tap outside cancels the dialog without calling the listener with either button.
		getDialog().setCanceledOnTouchOutside(true);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		dialogInterfaceClickListener = listener;
	}
}

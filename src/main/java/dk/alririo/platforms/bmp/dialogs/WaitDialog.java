/*
 * Shows a spinning, non-cancelable progress dialog with a title and message taken from string
 * resource ids. A static instance field lets other code reach the current dialog through
 * getInstance; it is set both in the factories and in onCreate, so it can point to a fragment that
 * has been built but not yet shown.
 */
package dk.alririo.platforms.bmp.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.alririo.platforms.bmp.R;

public class WaitDialog extends DialogFragment {
    
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    /**
     * Assigned both at construction and in onCreate, so it tracks the latest dialog built or
     * created; cleared in onDestroy if it still points to the fragment being destroyed.
     */
    private static WaitDialog instance;

    public static WaitDialog newInstance(int titleId) {
        WaitDialog dialog = new WaitDialog();
        Bundle arg = new Bundle();
        arg.putInt(TITLE_KEY, titleId);
        // Stores an explicit empty message; onCreateDialog also falls back to the same resource if
        // the key is missing.
        arg.putInt(MESSAGE_KEY, R.string.empty_message);
        dialog.setArguments(arg);
        instance = dialog;
        return dialog;
    }

    public static WaitDialog newInstance(int titleId, int messageId) {
        WaitDialog dialog = new WaitDialog();
        Bundle arg = new Bundle();
        arg.putInt(TITLE_KEY, titleId);
        arg.putInt(MESSAGE_KEY, messageId);
        dialog.setArguments(arg);
        instance = dialog;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Bmp_Dialog_Light);
        instance = this;
        // Neither the back button nor an outside tap closes this dialog, so it must be dismissed
        // from code, such as through getInstance.
        this.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        // Cleared only when no newer WaitDialog has replaced this one in the field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getString(getArguments().getInt(TITLE_KEY)));
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(getArguments().getInt(MESSAGE_KEY, R.string.empty_message)));
        return dialog;
    }

    /**
     * May return null, or a fragment that newInstance built but that has not yet been added.
     */
    public static WaitDialog getInstance() {
        return instance;
    }

}

/*
 * Builds an alert dialog with a title, a message given as a resource id or a String, an optional
 * icon and one or two buttons with selectable labels, and reports presses to a listener set with
 * setOnClickListener. The factories pack everything into the argument bundle and onCreateDialog
 * reads it back. A static field tracks the fragment that most recently went through onCreate, so
 * other code can reach it through getInstance without holding a reference. Each button dismisses
 * the dialog first and then calls the listener.
 */
package dk.alririo.platforms.bmp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import dk.alririo.platforms.bmp.R;

public class InfoDialog extends DialogFragment {
    private DialogInterface.OnClickListener dialogInterfaceClickListener;
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String ICON_KEY = "icon";
    private static final String MESSAGE_STRING_KEY = "message_string";
    private static final String POSITIVE_BUTTON_LABEL_KEY = "positive_button_label";
    private static final String NEGATIVE_BUTTON_LABEL_KEY = "negative_button_label";
    /**
     * Set in onCreate and cleared in onDestroy if it still points to the fragment being
     * destroyed.
     */
    private static InfoDialog instance;

    public static InfoDialog newInstance(int titleId, int messageId, int iconId) {
        InfoDialog dialog = new InfoDialog();
        Bundle arg = new Bundle();
        arg.putInt(TITLE_KEY, titleId);
        arg.putInt(MESSAGE_KEY, messageId);
        arg.putInt(ICON_KEY, iconId);
        dialog.setArguments(arg);
        return dialog;
    }
    
    /**
     * Only this factory stores button labels; passing 0 as negativeButtonLabelId leaves the dialog
     * with just the positive button.
     */
    public static InfoDialog newInstance(int titleId, String message, int iconId, int negativeButtonLabelId, int positiveButtonLabelId) {
        InfoDialog dialog = new InfoDialog();
        Bundle arg = new Bundle();
        arg.putInt(TITLE_KEY, titleId);
        arg.putString(MESSAGE_STRING_KEY, message);
        arg.putInt(ICON_KEY, iconId);
        arg.putInt(NEGATIVE_BUTTON_LABEL_KEY, negativeButtonLabelId);
        arg.putInt(POSITIVE_BUTTON_LABEL_KEY, positiveButtonLabelId);
        dialog.setArguments(arg);
        return dialog;
    }

    public static InfoDialog newInstance(int titleId, int messageId) {
        InfoDialog dialog = new InfoDialog();
        Bundle arg = new Bundle();
        arg.putInt(TITLE_KEY, titleId);
        arg.putInt(MESSAGE_KEY, messageId);
        dialog.setArguments(arg);
        return dialog;
    }

    public static InfoDialog newInstance(int titleId, String message) {
        InfoDialog dialog = new InfoDialog();
        Bundle arg = new Bundle();
        arg.putInt(TITLE_KEY, titleId);
        arg.putString(MESSAGE_STRING_KEY, message);
        dialog.setArguments(arg);
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	instance = this;
    }

    @Override
    public void onDestroy() {
    	// If a newer InfoDialog has already run onCreate, instance points to it and must survive
    	// this fragment's destruction, so it is cleared only when it still refers to this one.
    	if (instance == this) {
    		instance = null;
    	}
    	super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(
                getArguments().getInt(ICON_KEY, android.R.drawable.ic_dialog_info)).setTitle(
                getArguments().getInt(TITLE_KEY));
        if (getArguments().containsKey(MESSAGE_KEY)) {
            builder.setMessage(getArguments().getInt(MESSAGE_KEY));
        }
        else {
            // Unlike ConfirmationDialog there is no default here, so a missing string gives a null
            // message.
            builder.setMessage(getArguments().getString(MESSAGE_STRING_KEY));
        }

        // The label defaults to R.string.ok whenever the key is absent, which holds for every
        // factory except the five-argument one.
        AlertDialog.Builder alertDialogBuilder = builder.setPositiveButton(getArguments().getInt(POSITIVE_BUTTON_LABEL_KEY, R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (getDialog() != null) {
            		getDialog().dismiss();
            	}
                if (dialogInterfaceClickListener != null) {
                    dialogInterfaceClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                }
            }

        });
        // getInt returns 0 for a missing key and 0 is never a valid resource id, so factories that
        // store no labels produce no negative button.
        int negativeButtonLabelKey = getArguments().getInt(NEGATIVE_BUTTON_LABEL_KEY);
        if (negativeButtonLabelKey != 0) {
        	alertDialogBuilder.setNegativeButton(negativeButtonLabelKey, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if (getDialog() != null) {
                		getDialog().dismiss();
                	}
                    
                    if (dialogInterfaceClickListener != null) {
                        dialogInterfaceClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    }
                }

            });        	
        }
        
        return alertDialogBuilder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A tap outside cancels the dialog without calling the listener.
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        dialogInterfaceClickListener = listener;
    }
    
    /**
     * Returns null before any InfoDialog has been created or after the latest one has been
     * destroyed.
     */
    public static InfoDialog getInstance() {
    	return instance;
    }
}

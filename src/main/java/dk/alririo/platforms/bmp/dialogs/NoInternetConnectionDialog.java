/*
 * Shows a custom-layout dialog with two buttons, one choosing offline mode and one for switching
 * the connection on, and reports the choice to a listener set with setCallback. onCreateView
 * inflates the layout and wires each button to its public handler, which dismisses the dialog and
 * then calls the callback. The callback is a plain field, so a recreated fragment stays silent
 * until setCallback is called again.
 */
package dk.alririo.platforms.bmp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dk.alririo.platforms.bmp.R;

/**
 * Dialog offering offline mode or switching the internet connection on.
 */
public class NoInternetConnectionDialog extends DialogFragment {
	private NoInternetConnectionDialogListener callback;

	public interface NoInternetConnectionDialogListener {
		void onOfflineMode();

		void onSwitchInternetConnection();
	}

	/**
	 * Create a new instance of this DialogFragment.
	 */
	public static NoInternetConnectionDialog newInstance() {
		return new NoInternetConnectionDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Bmp_Dialog_Light);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because DialogFragment places the returned view inside its own
		// dialog.
		View v = inflater.inflate(R.layout.no_internet_menu_actions_layout, container, false);
		((Button) v.findViewById(R.id.offlineModeButton)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onOfflineMode(v);
			}
		});

		((Button) v.findViewById(R.id.goToSettingsButton)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onSwitchInternetConnection(v);
			}
		});
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	public void onOfflineMode(View view) {
		getDialog().dismiss();
		// Without a callback the button only closes the dialog.
		if (callback != null) {
			callback.onOfflineMode();
		}
	}

	public void onSwitchInternetConnection(View view) {
		getDialog().dismiss();
		if (callback != null) {
			callback.onSwitchInternetConnection();
		}
	}

	public void setCallback(NoInternetConnectionDialogListener callback) {
		this.callback = callback;
	}
}

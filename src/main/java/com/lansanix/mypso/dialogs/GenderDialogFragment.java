/*
 * Shows a title-less dialog with male, female and cancel buttons and reports the choice to a
 * handler the caller registers. Cancel calls onCancel; either gender button builds an ItemModel
 * with the localized name and the matching Constants value as server id and passes it to onSave
 * along with the dialog.
 */
package com.lansanix.mypso.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;

import dk.alririo.platforms.bmp.providers.models.AbstractBmpModel;
import dk.alririo.platforms.bmp.providers.models.ItemModel;

/**
 * Asks for the user's gender. Choosing hands the handler a model whose server id is the gender as
 * UserPreferences stores it: Constants.MALE or Constants.FEMALE.
 */
public class GenderDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Must be set before a button is tapped, since onClick calls it without a null check.
     */
    private IActionBarClick actionBarClickHandler;

    public interface IActionBarClick {
        void onCancel(DialogFragment dialogFragment);

        void onSave(DialogFragment dialogFragment, AbstractBmpModel abstractBmpModel);
    }

    public void setActionBarClickHandler(IActionBarClick actionBarClickHandler) {
        this.actionBarClickHandler = actionBarClickHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the layout brings its own heading and buttons.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gender_dialog_layout, container, false);
        // All three buttons share this fragment as listener, and onClick tells them apart by view
        // id.
        v.findViewById(R.id.maleButton).setOnClickListener(this);
        v.findViewById(R.id.femaleButton).setOnClickListener(this);
        v.findViewById(R.id.cancelButton).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Any id other than cancel counts as a gender choice, and only the female button gives
        // female, so every other id falls to male.
        if (v.getId() == R.id.cancelButton) {
            actionBarClickHandler.onCancel(this);
        } else {
            boolean female = v.getId() == R.id.femaleButton;
            ItemModel gender = new ItemModel();
            gender.setName(getString(female ? R.string.btn_title_female : R.string.btn_title_male));
            gender.setServerId(female ? Constants.FEMALE : Constants.MALE);
            actionBarClickHandler.onSave(this, gender);
        }
    }
}

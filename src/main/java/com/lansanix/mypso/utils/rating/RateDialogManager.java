/*
 * Builds the rate-this-app alert dialog, records the user's answer in UserPreferences and then
 * passes the pressed button to an optional listener. The yes button opens the store page built
 * from the recommend_url string and turns the dialog off. The no-thanks button only turns it off,
 * and the optional remind-later button stores a new reminder interval. The caller gets back a
 * dialog that is not yet shown and must show it itself.
 */
package com.lansanix.mypso.utils.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.lansanix.mypso.preferences.UserPreferences;

public class RateDialogManager {

    public interface OnClickButtonListener {
        void onClickButton(int button);
    }

    /**
     * The private constructor means the class is only used through its static factory.
     */
    private RateDialogManager() {
    }

    /**
     * The two flags are independent: the neutral button exists only when isShowNeutralButton is
     * true. When messageView is non-null it is set as the dialog's custom view next to the fixed
     * message.
     */
    static Dialog create(final Context context, final boolean isShowNeutralButton, final boolean isShowTitle, final OnClickButtonListener listener, View messageView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rate_this_app_popup_alert_message);

        if (messageView != null) {
            builder.setView(messageView);
        }

        builder.setPositiveButton(R.string.btn_title_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Go to google play
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.recommend_url, "com.lansanix.it.mypso", ApplicationController.getInstance().getLanguage())));
                // The URL is formatted with the fixed package id and the app's current language
                // and opened with ACTION_VIEW. The preference is cleared only after startActivity
                // returns.
                context.startActivity(browserIntent);
                UserPreferences.getInstance().setAgreeShowDialog(context, false);
                if (listener != null) {
                    // id is the constant of the pressed button, and the other two buttons pass
                    // theirs the same way, so one listener can tell the three answers apart.
                    listener.onClickButton(id);
                }
            }
        });

        if (isShowNeutralButton) {
            //Remind me later: stores a new reminder interval
            builder.setNeutralButton(R.string.rate_this_app_popup_alert_button_remind_me_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserPreferences.getInstance().setRemindInterval(context);
                    if (listener != null) {
                        listener.onClickButton(which);
                    }
                }
            });
        }

        //user won't go to Google Play nor will remind later - dialog will not show anymore.
        builder.setNegativeButton(R.string.rate_this_app_popup_alert_button_no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UserPreferences.getInstance().setAgreeShowDialog(context, false);
                if (listener != null) {
                    listener.onClickButton(which);
                }
            }
        });

        AlertDialog dialog = builder.create();
        // The no-title feature has to be requested on the created dialog before it is shown;
        // otherwise the title string is set instead.
        if (!isShowTitle) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(R.string.rate_this_app_popup_alert_title);
        }
        return dialog;
    }
}

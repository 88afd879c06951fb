package com.lansanix.mypso;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.lansanix.mypso.fragments.ActionTaker;
import com.lansanix.mypso.handlers.UIHandler;

import dk.alririo.platforms.bmp.dialogs.ConfirmationDialog;
import dk.alririo.platforms.bmp.dialogs.InfoDialog;
import dk.alririo.platforms.bmp.dialogs.WaitDialog;

import java.util.ArrayList;

/**
 * Base activity that turns Controller operations into UIHandler messages, so that dialogs, toasts,
 * progress and UI locking all run through one handler. Operation codes and message codes are
 * separate numberings: Controller.SHOW_LOADER (14) shows the wait dialog
 * (UIHandler.SHOW_WAIT_DIALOG), while UIHandler.POP_UP_BACKSTACK (also 14) pops the back stack.
 */
public abstract class AbstractActivity extends ActionBarActivity implements Controller
{
    /**
     * This class only reads the flag and never assigns it.
     */
    protected boolean isInBackground = false;

    /**
     * Action Type used throughout the application, both to define a state and to set and retrieve action types.
     */
    public static final String ACTION_TYPE = "ACTION_TYPE";
    public static final String ACTION_TYPE_CREATE = "create";
    public static final String ACTION_TYPE_EDIT = "edit";

    /**
     * Dialog constants, also used as the fragment tags of the dialogs
     */
    public static final String INFO = "INFO";
    public static final String INFO_ERROR = "INFO_ERROR";
    public static final String CONFIRMATION = "CONFIRMATION";
    public static final String WAIT = "WAIT";

    /**
     * Handler used to update the UI and to handle the display of the dialogs
     */
    protected final UIHandler uiHandler = new UIHandler()
    {
        // Answers true for every message. Each processed message goes to processUIHandlerMessage,
        // which subclasses may override.
        @Override
        protected boolean storeMessage(Message message)
        {
            return true;
        }

        @Override
        protected void processMessage(Message message)
        {
            processUIHandlerMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The handler is resumed after super.onResume and paused again in onPause, so it is active
        // only between the two.
        uiHandler.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        uiHandler.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A null token removes every pending callback and message, so none is delivered to a
        // destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Empty - Must be implemented in the extending activity if the situation requires it
     *
     * @param operation
     * @param data
     */
    @Override
    public void acceptOperation(int operation, Bundle data)
    {
    }

    public void setDrawerLockMode()
    {
    }

    /**
     * Accept an operation and forward it to the uiHandler
     *
     * @param operation Id representing the operation to execute
     * @param param Integer value of the operation (unused here)
     */
    @Override
    public void acceptOperation(int operation, int param)
    {
        // Maps operation to message code: Controller.HIDE_LOADER to UIHandler.HIDE_WAIT_DIALOG,
        // Controller.REFRESH_ACTION_TAKER_UI to UIHandler.REFRESH_ACTION_TAKER_UI,
        // Controller.SHOW_INDETEREMINATE_PROGRESS to UIHandler.SHOW_ACTIVITY_PROGRESS,
        // Controller.HIDE_INDETEREMINATE_PROGRESS to UIHandler.HIDE_ACTIVITY_PROGRESS. Any other
        // operation is dropped silently, and param is never read.
        switch (operation)
        {
            case Controller.HIDE_LOADER:
                // hide the wait dialog
                uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                break;
            case Controller.REFRESH_ACTION_TAKER_UI:
                uiHandler.sendMessage(Message.obtain(null, UIHandler.REFRESH_ACTION_TAKER_UI));
                break;
            case Controller.SHOW_INDETEREMINATE_PROGRESS:
                // show the action bar progress
                uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ACTIVITY_PROGRESS));
                break;
            case Controller.HIDE_INDETEREMINATE_PROGRESS:
                // hide the action bar progress
                uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_ACTIVITY_PROGRESS));
                break;
        }
    }

    /**
     * Accept an operation and forward it to the uiHandler
     *
     * @param operation Id representing the operation to execute
     * @param idTitleId Resource IDs of the title and of the message
     */
    @Override
    public void acceptOperation(int operation, int... idTitleId)
    {
        // Controller.SHOW_LOADER, Controller.SHOW_INFO_MESSAGE and Controller.SHOW_ERROR_DIALOG
        // need at least two ids (title, then message), and Controller.SHOW_TOAST_MESSAGE needs
        // one. Fewer ids throw a RuntimeException before anything is sent. Unknown operations are
        // dropped.
        switch (operation)
        {
            case Controller.SHOW_LOADER:
                // show the wait dialog
                if (idTitleId.length > 1)
                {
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_WAIT_DIALOG, idTitleId[0], idTitleId[1]));
                }
                else
                {
                    throw new RuntimeException("You must specificy the errorTitle resource ID and errorMessage resource ID");
                }
                break;
            case Controller.HIDE_LOADER:
                // hide the wait dialog
                uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                break;
            case Controller.SHOW_INFO_MESSAGE:
                // show an info dialog
                if (idTitleId.length > 1)
                {
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_INFO_MESSAGE, idTitleId[0], idTitleId[1]));
                }
                else
                {
                    throw new RuntimeException("You must specificy the errorTitle resource ID");
                }
                break;
            case Controller.SHOW_ERROR_DIALOG:
                // show an error dialog
                if (idTitleId.length > 1)
                {
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG, idTitleId[0], idTitleId[1]));
                }
                else
                {
                    throw new RuntimeException("You must specificy the errorTitle resource ID and errorMessage resource ID");
                }
                break;
            case Controller.SHOW_TOAST_MESSAGE:
                // show a toast
                if (idTitleId.length > 0)
                {
                    // arg2 is 0 because the toast shows only the string in arg1.
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_TOAST_MESSAGE, idTitleId[0], 0));
                }
                else
                {
                    throw new RuntimeException("You must specificy the errorTitle resource ID");
                }
                break;
        }
    }

    @Override
    public void acceptOperation(int operation, String... params)
    {
    }

    /**
     * Accept an operation that carries an ActionTaker and forward it to the uiHandler
     *
     * @param operation   Id representing the operation to execute
     * @param actionTaker ActionTaker passed along with the message
     */
    @Override
    public void acceptOperation(int operation, ActionTaker actionTaker)
    {
        switch (operation)
        {
            // Only Controller.REFRESH_ACTION_TAKER_UI is handled. The ActionTaker travels as the message's obj.
            case Controller.REFRESH_ACTION_TAKER_UI:
                uiHandler.sendMessage(Message.obtain(null, UIHandler.REFRESH_ACTION_TAKER_UI, actionTaker));
                break;
        }
    }

    @Override
    public void acceptOperation(int operation)
    {
    }

    @Override
    public void acceptOperation(int operation, Parcelable model)
    {
    }

    @Override
    public void acceptOperation(int operation, Parcelable model, String modelKey)
    {
    }

    @Override
    public void acceptOperation(int operation, Fragment fragment)
    {
    }

    @Override
    public void acceptOperation(int operation, Parcelable... model)
    {
    }

    @Override
    public void acceptOperationWithLongParams(int operation, long... value)
    {
    }

    /**
     * Method that takes in a list of Parcelable objects.
     *
     * @param operation Unique identifier
     * @param data      Data to pass into the activity
     */
    @Override
    public void acceptOperation(int operation, ArrayList<Parcelable> data)
    {
    }

    @Override
    public void acceptOperation(int operation, ArrayList<Parcelable> data, String stringData)
    {
    }

    @Override
    public void registerActionTaker(ActionTaker actionTaker)
    {
    }

    @Override
    public void unregisterActionTaker(ActionTaker actionTaker)
    {
    }

    @Override
    public void unregisterActionTaker()
    {
    }

    /**
     * Used to enable the UI after a waiting process - Empty here, meant to be overridden in the subclass
     */
    protected void enableUI()
    {
    }

    /**
     * Used to disable the UI while a waiting process runs - Empty here, meant to be overridden in the subclass
     */
    protected void disableUI()
    {
    }

    /**
     * Empty - Called by the uiHandler, meant to be overridden in the subclass
     */
    protected void advanceToNextActivity(int updateType, int drawerSelectedItem)
    {
    }

    /**
     * Getter to see whether the application is in the background or not
     *
     * @return flag to whether the application is in the background
     */
    @Override
    public boolean isInBackground()
    {
        return isInBackground;
    }

    /************************************* Navigation Drawer **************************************************/

    protected final void navigateToHome()
    {
    }

    protected void lockNavigationDrawer()
    {
    }

    protected void unlockNavigationDrawer()
    {
    }

    /**************************************** Message processing ******************************************/

    /**
     * Handles the messages posted to the {@link UIHandler UIHandler}: showing and hiding dialogs, toasts,
     * the action bar progress, enabling and disabling the UI, locking the navigation drawer and advancing to the next activity.
     *
     * @param message Message object that will be treated
     * @return true if the message was handled
     */
    protected boolean processUIHandlerMessage(Message message)
    {
        // Several cases check for ids above zero and skip the display when an id is 0. They still
        // report the message as handled.
        boolean isMessageHandled = false;
        switch (message.what)
        {
            case UIHandler.ENABLE_UI:
                enableUI();
                isMessageHandled = true;
                break;

            case UIHandler.DIABLE_UI:
                disableUI();
                isMessageHandled = true;
                break;

            case UIHandler.ADVANCE_TO_NEXT_ACTIVITY:
                advanceToNextActivity(message.arg1, message.arg2);
                isMessageHandled = true;
                break;

            // Unlike UIHandler.SHOW_TRANSPARENT_WAIT_DIALOG, there is no id check here. A bad id makes showDialog throw
            // Resources.NotFoundException.
            case UIHandler.SHOW_WAIT_DIALOG:
                showDialog(WAIT, message.arg1, message.arg2);
                isMessageHandled = true;
                break;

            case UIHandler.SHOW_TRANSPARENT_WAIT_DIALOG:
                if ((message.arg1 > 0) && (message.arg2 > 0))
                {
                    showDialog(WAIT, message.arg1, message.arg2);
                }
                isMessageHandled = true;
                break;

            case UIHandler.HIDE_WAIT_DIALOG:
                hideDialog(WAIT);
                isMessageHandled = true;
                break;

            case UIHandler.SHOW_TOAST_MESSAGE:
                if (message.arg1 > 0)
                {
                    // The int overload treats arg1 as a string resource id.
                    Toast.makeText(getBaseContext(), message.arg1, Toast.LENGTH_LONG).show();
                }
                isMessageHandled = true;
                break;

            case UIHandler.LOCK_DRAWER:
                lockNavigationDrawer();
                isMessageHandled = true;
                break;
            case UIHandler.UNLOCK_DRAWER:
                unlockNavigationDrawer();
                isMessageHandled = true;
                break;

            case UIHandler.SHOW_INFO_MESSAGE:
                if ((message.arg1 > 0) && (message.arg2 > 0))
                {
                    showDialog(INFO, message.arg1, message.arg2);
                }
                isMessageHandled = true;
                break;

            case UIHandler.SHOW_ERROR_DIALOG:
                if ((message.arg1 > 0) && (message.arg2 > 0))
                {
                    showDialog(INFO_ERROR, message.arg1, message.arg2);
                }
                isMessageHandled = true;
                break;

            case UIHandler.SHOW_ACTIVITY_PROGRESS:
                setSupportProgressBarIndeterminateVisibility(true);
                isMessageHandled = true;
                break;
            case UIHandler.HIDE_ACTIVITY_PROGRESS:
                setSupportProgressBarIndeterminateVisibility(false);
                isMessageHandled = true;
                break;
            case UIHandler.POP_UP_BACKSTACK:
                // Asynchronous. Nothing happens when the back stack is empty.
                getSupportFragmentManager().popBackStack();
                isMessageHandled = true;
                break;
        }

        // False means the code is not one of these, and an overriding subclass then handles it
        // itself.
        return isMessageHandled;
    }

    /**************************************** Dialog display ******************************************/

    /**
     * Displays a Dialog based on its type.
     *
     * @param type      type of dialog to show. Possible values are in this classes constants. Any other value will cause the method to do nothing.
     * @param titleId   Resource Id of a localizable string that will be the title of the Dialog.
     * @param messageId Resource Id of a localizable string that will be the body of the Dialog.
     * @return Dialog object if created and shown, otherwise null.
     * @throws android.content.res.Resources.NotFoundException if titleId or messageId is not the ID of a resource.
     */
    protected DialogFragment showDialog(String type, int titleId, int messageId) throws Resources.NotFoundException
    {
        // Both strings are looked up before any transaction starts. A missing resource therefore
        // throws before an existing dialog is removed.
        try
        {
            // Will fail if one is not found
            getResources().getString(titleId);
            getResources().getString(messageId);

            DialogFragment dialog = null;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The previous dialog with the same tag is removed in the same transaction, so each
            // tag has at most one dialog.
            Fragment prevDialogFragment = getSupportFragmentManager().findFragmentByTag(type);
            if (prevDialogFragment != null)
            {
                ft.remove(prevDialogFragment);
            }

            // For a type that is none of the four constants, no dialog is created and null is
            // returned.
            switch (type)
            {
                case INFO:
                    dialog = dk.alririo.platforms.bmp.dialogs.InfoDialog.newInstance(titleId, messageId);
                    // show(ft, tag) commits the transaction, including the removal above.
                    dialog.show(ft, type);
                    break;
                case INFO_ERROR:
                    dialog = dk.alririo.platforms.bmp.dialogs.InfoDialog.newInstance(titleId, messageId, android.R.drawable.ic_dialog_alert);
                    dialog.show(ft, type);
                    break;
                case CONFIRMATION:
                    dialog = ConfirmationDialog.newInstance(titleId, messageId, android.R.drawable.ic_dialog_info);
                    dialog.show(ft, type);
                    break;
                case WAIT:
                    dialog = WaitDialog.newInstance(titleId, messageId);
                    dialog.show(ft, type);
                    break;
            }

            // Runs the commit now, so the returned dialog is attached and a later
            // findFragmentByTag, as in hideDialog, already sees it.
            getSupportFragmentManager().executePendingTransactions();
            return dialog;
        }
        catch (Resources.NotFoundException nfe)
        {
            // Rethrown unchanged to the caller.
            throw nfe;
        }
    }

    /**
     * Method used to remove a dialog on the UI-thread!
     */
    private void hideDialog(String type)
    {
        // Removes every fragment with this tag, one transaction at a time, and looks the tag up
        // again after each one runs. commitAllowingStateLoss avoids the IllegalStateException that
        // commit throws after onSaveInstanceState.
        Fragment prevDialogFragment = getSupportFragmentManager().findFragmentByTag(type);
        while (prevDialogFragment != null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(prevDialogFragment);
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            prevDialogFragment = getSupportFragmentManager().findFragmentByTag(type);
        }
    }

    /**
     * Method used to switch between different fragments without creating a new activity
     *
     * @param toAdd         Fragment to show
     * @param transactionId Name of the back stack entry
     */
    public void switchToFragment(final Fragment toAdd, String transactionId, Boolean withAddToBackstack,
                                 Boolean withCustomAnimation)
    {
        // The Boolean flags are unboxed, so passing null throws NullPointerException. The new
        // fragment replaces the current one in fragmentContainer, or is added when the container
        // is empty.
        Fragment currentFrag = getCurrentFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (withCustomAnimation)
        {
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }

        if (currentFrag != null)
        {
            ft.replace(R.id.fragmentContainer, toAdd);
        }
        else
        {
            ft.add(R.id.fragmentContainer, toAdd);
        }

        // Without the back stack entry, Back does not return to the replaced fragment.
        if (withAddToBackstack)
        {
            ft.addToBackStack(transactionId); // addToBackstack -> use when you want to 'pop' back to the previous fragment
        }

        // commit is asynchronous, so getCurrentFragment still returns the old fragment until the
        // transaction runs. Calling it after onSaveInstanceState throws IllegalStateException.
        ft.commit();
    }

    /**
     * Retrieve the current Fragment
     *
     * @return Current Fragment
     */
    protected Fragment getCurrentFragment()
    {
        // Null while nothing has been added to the container.
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

}

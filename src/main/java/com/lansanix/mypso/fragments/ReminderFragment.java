/*
 * Shows a ReminderWidget for one Reminder and, when the action bar's left button is tapped, passes
 * the widget's current reminder to the registered IActionBarClick handler. setReminder takes
 * effect only if called before onCreateView, because the widget receives the reminder there.
 * Otherwise the widget shows a newly constructed Reminder.
 */
package com.lansanix.mypso.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansanix.mypso.R;
import com.lansanix.mypso.models.Reminder;
import com.lansanix.mypso.widgets.ReminderWidget;

/**
 * This Fragment shows a View for editing a reminder.
 */
public class ReminderFragment extends AbstractFragment implements View.OnClickListener {

  private IActionBarClick handler;
  private ReminderWidget reminderWidget;
  /**
   * Default used when setReminder is not called before the view is built.
   */
  private Reminder mReminder = new Reminder();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    reminderWidget = new ReminderWidget(getActivity());
    reminderWidget.setReminder(mReminder);

    initActionBar();

    return reminderWidget;
  }

  protected void initActionBar() {

    final ActionBar actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    actionBar.setCustomView(R.layout.action_bar_layout);

    TextView leftButton = (TextView) actionBar.getCustomView().findViewById(R.id.leftButton);
    leftButton.setOnClickListener(this);
    TextView rightButton = (TextView) actionBar.getCustomView().findViewById(R.id.rightButton);
    // Only the left button is active; GONE also removes the right one from the layout.
    rightButton.setVisibility(View.GONE);
  }

  public void setActionBarClickHandler(IActionBarClick handler) {
    this.handler = handler;
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.leftButton:
        // Without a handler the tap does nothing. The saved reminder is read from the widget, not
        // from mReminder.
        if (handler != null) {
          handler.onSave(reminderWidget.getReminder());
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public void setReminder(Reminder mReminder) {
    this.mReminder = mReminder;
  }

  /**
   * Callback for the action bar buttons.
   */
  public interface IActionBarClick {
    public void onSave(Reminder reminder);

    public void onCancel();
  }
}

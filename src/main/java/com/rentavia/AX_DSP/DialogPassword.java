/*
 * Shows a dialog for entering a password, or for choosing a new one when SetType selects
 * PASSWORD_DIALOG_SET. SetType must be called before the view is built, because onCreateView and
 * the timer read dialogType. In enter mode a CountDownTimer gives 30 seconds for the first key and
 * restarts with 10 seconds on each later edit; when it runs out, a DialogAlert is shown with this
 * dialog as its target. Set, Cancel and the confirm callback all end in onClick, which passes a
 * flag and the typed text to the target fragment's IDialogPasswordListener, stops the timer and
 * dismisses the dialog.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

//***********************************************************************************************

public class DialogPassword extends AppCompatDialogFragment implements View.OnClickListener, IDialogConfirmListener
{
  private EditText editPassword;
  private Button buttonSet, buttonCancel;
  private IDialogPasswordListener passwordCallbackListener;
  private long PASSWORD_MAX_NEXT_ENTRY_TIME = 10;   // Number of seconds allowed between key entries
  private static final long PASSWORD_MAX_FIRST_ENTRY_TIME = 30;
  /**
   * Created only in enter mode, so it stays null in set mode; a new timer replaces it on every
   * restart.
   */
  private CountDownTimer maxPasswordEnterTimer;
  /**
   * Seconds left on the running timer; it is decremented on each tick and used only for logging.
   */
  private long time;
  private PASSWORD_DIALOG_TYPE dialogType = PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_ENTER;

  enum PASSWORD_DIALOG_TYPE
  {
    PASSWORD_DIALOG_SET,
    PASSWORD_DIALOG_ENTER,
  }


  static DialogPassword newInstance()
  {
    return new DialogPassword();
  }

  public void SetType(PASSWORD_DIALOG_TYPE typeOfDialog)
  {
    dialogType = typeOfDialog;
    return;
  }

  //**********************************************************************************************
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.layout_password, container, false);

    if(dialogType == PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_SET)
    {
      TextView title = view.findViewById(R.id.textTitle);
      title.setText("Enter New Password");
    }

    buttonSet =  view.findViewById(R.id.buttonSet);
    buttonSet.setOnClickListener(this);
    buttonSet.setEnabled(false);

    buttonCancel =  view.findViewById(R.id.buttonCancel);
    buttonCancel.setOnClickListener(this);

    editPassword =  view.findViewById(R.id.editPassword);
    editPassword.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        // Whenever anything is entered, restart the maximum entry timer
        RestartMaxEnterTimer(PASSWORD_MAX_NEXT_ENTRY_TIME);
      }


      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // If at least one key was entered, enable the Set button
        buttonSet.setEnabled(s.length() > 0);
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    // Starts the 30-second allowance for the first key; the first edit replaces it with the
    // 10-second limit.
    RestartMaxEnterTimer(PASSWORD_MAX_FIRST_ENTRY_TIME);

    return (view);
  }


  private void RestartMaxEnterTimer(long i_timeout)
  {
    // Set mode has no time limit, so the call does nothing there.
    if(dialogType == PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_ENTER)
    {
      // Create and start a count down timer to track when the maximum password key entry time has expired
      time = i_timeout;
      // The running timer is cancelled before it is replaced, so only one timer can fire the
      // timeout alert.
      if (maxPasswordEnterTimer != null) maxPasswordEnterTimer.cancel();
      // The timeout in seconds becomes milliseconds, with ticks about once a second.
      maxPasswordEnterTimer = new CountDownTimer(time * 1000, 1000)
      {
        public void onTick(long millisUntilFinished)
        {
          time--;
          Log.i("DialogPassword", Long.toString(time));
        }

        public void onFinish()
        {
          DisplayTimeoutAlert();
        }
      }.start();
    }
  }

  //*************************************************************************************************
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // The cast is done once here and reused by onClick; a target that does not implement
    // IDialogPasswordListener throws ClassCastException at this line.
    passwordCallbackListener = (IDialogPasswordListener) getTargetFragment();

    super.onActivityCreated(savedInstanceState);

    return;
  }


  //*************************************************************************************************
  @Override
  public void onClick(View v)
  {
    String password = "";
    boolean set;

    try
    {
      // Introduce one member expression and statement to allow
      // inter-component communication.
      if (v.getId() == buttonSet.getId())
        set = true;
      else
        set = false;

      // Both keys pass the typed text; only the set flag tells Set from Cancel.
      password = editPassword.getText().toString();
      passwordCallbackListener.onPasswordDialogClick(set, password);
    }
    catch (ClassCastException cce)
    {
      throw new ClassCastException( "Calling fragment must implement DialogClickListener interface" );
    }

    if(maxPasswordEnterTimer != null) maxPasswordEnterTimer.cancel();  // Stop the Timer if it has not expired
    dismiss();
    return;
  }


  //*************************************************************************************************
  private void DisplayTimeoutAlert()
  {
    try
    {
      String alert_message = "You exceeded the time allowed to enter the password";
      DialogAlert dialog = DialogAlert.newInstance("Password Entry Timeout", alert_message);
      // Targeting this dialog lets the alert's confirmation come back to onDialogConfirmClick.
      dialog.setTargetFragment(DialogPassword.this, 0);
      FragmentManager fm = getFragmentManager();
      dialog.show(fm, "alert");
    }
    catch(Exception exception)
    {
      // Any failure to show the alert is swallowed, and the password dialog stays open.
      exception.getMessage();
    }
    return;
  }


  //*************************************************************************************************
  public void onDialogConfirmClick(boolean i_overwrite)
  {
    // The argument is ignored: closing the timeout alert always acts as Cancel and reports set as
    // false with whatever was typed.
    onClick(buttonCancel);
    return;
  }

} // end of DialogPassword class

/*
 * Settings screen of the app. It wires the configuration buttons to dialogs and to DSP commands
 * sent through the activity's DspService. It holds the current vehicle selection (manufacturer,
 * model, OE-amp flag and ids) and saves or recalls the whole device setup as an XML file in a
 * per-model storage folder. Dialog results come back through the listener callbacks and through
 * onActivityResult, and each is turned into a command or a background task. A recall parses the
 * file and hands its sections to other fragments through MainActivity. It then runs TaskSendData,
 * whose completion reaches onPostExecuteArg, which starts a read-back of the device data.
 * onCreateView must run first, because it sets mainActivity, which most methods dereference.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Several listener interfaces are implemented so that every dialog opened with
 * setTargetFragment(this, 0), and every task given this fragment, calls back into this one object.
 * All of them use request code 0.
 */
public class FragmentConfig extends CScreenNavigation implements
        View.OnClickListener,
        IDialogVehicleListener,
        IPostExecuteInterface,
        IPostExecuteInterfaceArg,
        IDialogConfirmListener,
        IDialogPasswordListener,
        IDialogEqTypeListener {

    /**
     * Looked up in onCreateView and null until then. EnableControls uses defaultButton as its sign
     * that the lookup has happened.
     */
    private Button vehicleTypeButton;
    private Button defaultButton;
    private Button eqTypeButton;
    private Button aboutButton;
    private Button identifyButton;
    private Button lockButton;
    private Button passwordButton;
    private Button saveButton;
    private Button recallButton;
    private Button clearPhoneButton;
    private Button applyButton;

    /**
     * Taken from the container in onCreateView and copied into each TaskRead386DataX that
     * Read386Data starts.
     */
    private Context my_context;
    /**
     * Ids of the selected vehicle, set by SetVehicleID or onApplyClick. SendVehicleType does not
     * send these ids; it looks the ordinals up again from the names.
     */
    private int vehicle_id;
    private int model_id;
    private String vehicle_manufacturer;
    private String vehicle_model;
    /**
     * Copy of the vehicle names taken when the file recall dialog opens, before a recall can
     * overwrite the current names through ParseConfigurationXmlData.
     */
    private String old_vehicle_manufacturer;
    private String old_vehicle_model;
    private boolean vehicle_has_oe_amp;

    /**
     * Lock-down wait in milliseconds. 40000 gives a 40-second countdown (40000 / 1000), and the
     * same value is passed to the lock task and used as the delay before the progress dialog is
     * dismissed.
     */
    private final int MAX_LOCK_TIME = 40000;

    View configView;

    /**
     * Command objects built once and reused. Each send first overwrites their payload with
     * SetData, so a send always carries the latest value.
     */
    private final DspCommand vehicle_type_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE);
    private final DspCommand pause_can_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_CAN_PAUSE);

    private MainActivity mainActivity = null;

    private final DspCommand reset_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_RESET);
    private final DspCommand lock_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_LOCK);
    private final DspCommand identify_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_IDENTIFY);
    private final DspCommand clear_phone_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_CLEAR_PHONE_LIST);
    private final DspCommand set_eq_type_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_EQ_TYPE);
    private LinearLayout clearPhonesLayout;

    /**
     * Flags set by CheckExternalStorage from its check of the config folder.
     */
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWritable = false;

    public FragmentConfig() {
    }

    public static FragmentConfig newInstance() {
        return new FragmentConfig();
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for the fragment's lifetime. Callbacks use this field rather than getActivity(), so
        // the hosting activity must be a MainActivity.
        mainActivity = (MainActivity) getActivity();

        configView = inflater.inflate(R.layout.layout_config, container, false);

        if (configView != null) {

            // context handed on to the read task
            my_context = container.getContext();

            // The clear-phones row starts hidden. EnableControls shows it only for an AX_DSP_440
            // with a connected service.
            clearPhonesLayout = configView.findViewById(R.id.layoutClearPhones);
            clearPhonesLayout.setVisibility(View.GONE);
            clearPhoneButton = configView.findViewById(R.id.buttonClearPhones);
            clearPhoneButton.setOnClickListener(this);

            defaultButton = configView.findViewById(R.id.buttonSetDefaults);
            defaultButton.setOnClickListener(this);

            lockButton = configView.findViewById(R.id.buttonLockDown);
            lockButton.setOnClickListener(this);

            saveButton = configView.findViewById(R.id.buttonFileSave);
            saveButton.setOnClickListener(this);

            recallButton = configView.findViewById(R.id.buttonFileRecall);
            recallButton.setOnClickListener(this);

            vehicleTypeButton = configView.findViewById(R.id.buttonVehicle);
            vehicleTypeButton.setOnClickListener(this);

            eqTypeButton = configView.findViewById(R.id.buttonEqType);
            eqTypeButton.setOnClickListener(this);

            identifyButton = configView.findViewById(R.id.buttonIdentify);
            identifyButton.setOnClickListener(this);

            aboutButton = configView.findViewById(R.id.buttonAbout);
            aboutButton.setOnClickListener(this);

            passwordButton = configView.findViewById(R.id.buttonSetPassword);
            passwordButton.setOnClickListener(this);

            // Every device control starts disabled and stays that way until EnableControls(true)
            // is called.
            EnableControls(false);

        }
        return configView;
    }

    /**
     * Looks up the manufacturer and model names for the given ids in the activity's vehicle type
     * XML, then updates the activity's turn-tick support for the id. On a parse or I/O error only
     * the ids change: the names and the OE-amp flag keep their previous values, and the error is
     * only printed.
     */
    public void SetVehicleID(int new_id, int new_model_id) {

        vehicle_id = new_id;
        model_id = new_model_id;
        try {
            MainActivity activity = (MainActivity) getActivity();
            InputStream vehicle_type_stream = activity.GetVehicleTypeStream();
            List<String> name_array;
            // The returned list holds the manufacturer at index 0 and the model at index 1.
            name_array = DialogVehicleSelect.GetVehicleTypeInfo(vehicle_type_stream, vehicle_id, model_id);
            vehicle_manufacturer = name_array.get(0);
            vehicle_model = name_array.get(1);
            // The OE-amp flag comes from bit 0 of the id. For example, id 6 (even) gives true and
            // id 7 (odd) gives false.
            vehicle_has_oe_amp = ((vehicle_id & 1) > 0) ? false : true;
            mainActivity.SetVehicleSupportsTurnTicks(vehicle_id);
        } catch (org.xmlpull.v1.XmlPullParserException xmlex) {
            xmlex.printStackTrace();
        } catch (java.io.IOException ioex) {
            ioex.printStackTrace();
        }
    }

    public int GetVehicleID() {
        return vehicle_id;
    }

    public int GetModelID() {
        return model_id;
    }

    /**
     * Returns "?" for both a missing and an empty manufacturer, so callers always get text to
     * show.
     */
    public String GetVehicleManufacturerString() {
        if (vehicle_manufacturer == null) {
            return "?";
        }
        if (vehicle_manufacturer.length() == 0) {
            return "?";
        }
        return vehicle_manufacturer;
    }

    /**
     * Falls back to a single space when either name is null or empty, so a model is never shown
     * without its manufacturer.
     */
    public String GetVehicleModelString() {
        if ((vehicle_model == null) || (vehicle_manufacturer == null)) {
            return " ";
        }
        if ((vehicle_model.length() == 0) || (vehicle_manufacturer.length() == 0)) {
            return " ";
        }
        return vehicle_model;
    }

    public boolean GetVehicleHasOE_Amp() {
        return vehicle_has_oe_amp;
    }

    // -----------------------------------------
// implement IDialogVehicleListener
// -----------------------------------------
    @Override
    public void onApplyClick(String new_manufacturer, String new_model, boolean has_amp, int new_id, int new_model_id) {

        // The dialog's choice is stored as given and sent to the device at once. SendVehicleType
        // maps the names and amp flag back to ordinals, so new_id and new_model_id are only stored
        // here.
        vehicle_manufacturer = new_manufacturer;
        vehicle_model = new_model;
        vehicle_has_oe_amp = has_amp;
        vehicle_id = new_id;
        model_id = new_model_id;

        mainActivity.SetVehicleSupportsTurnTicks(vehicle_id);

        SendVehicleType();
    }

    @Override
    public void onPostExecute() {
        // Completion callback for tasks that were handed this fragment; it only closes the
        // progress dialog.
        mainActivity.ProgressBarDismiss();
    }

    @Override
    public void onPostExecuteArg(String data) {

        // Registered with TaskSendData after a recall. It shows the read progress only when
        // connected, then sleeps 3000 ms before starting the read-back, and that sleep blocks
        // whichever thread delivers this callback. Any exception, including a null service or an
        // interruption, is printed and the read is skipped.
        DspService dsp_service = mainActivity.GetDspService();
        try {
            if (dsp_service.isConnected()) {
                mainActivity.ProgressBarDisplay("Reading from AX-DSP");
            }
            Thread.sleep(3000);
            Read386Data(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // -----------------------------------------
    // implement IDialogPasswordListener
    // -----------------------------------------

    @Override
    public void onPasswordDialogClick(boolean is_positive, String input) {
        DspService dsp_service = mainActivity.GetDspService();
        if (is_positive && dsp_service != null) {
            // The password goes out as the string's bytes in the platform default charset, and the
            // length sent is the byte count, so a non-ASCII character takes more than one byte.
            // Nothing is sent on cancel or when there is no service.
            byte[] password_data = input.getBytes();
            DspCommand set_password_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_PASSWORD);
            set_password_command.SetData(password_data, password_data.length);
            dsp_service.SendDspCommand(set_password_command);
        }
    }

    // -----------------------------------------
    // implement IDialogConfirmListener
    // -----------------------------------------
    @Override
    public void onDialogConfirmClick(boolean is_positive) {

        DspService dsp_service = mainActivity.GetDspService();

        if (is_positive && dsp_service != null) {
            // Reaches here only after the user confirms the dialog opened by the defaults button.
            // The reset command runs in TaskSendCommand, and the progress bar stays until a
            // completion callback dismisses it.
            mainActivity.ProgressBarDisplay("Resetting AX-DSP");
            TaskSendCommand taskSendCommand = new TaskSendCommand(dsp_service, this, reset_command, "Reset", 15000);
            taskSendCommand.execute();
        }
    }

    // -----------------------------------------
    // implement IDialogEqTypeListener
    // -----------------------------------------
    @Override
    public void onDialogEqTypeClick(EQ_TYPE newType, boolean has_data) {

        // Acts only when the type actually changes. It stores the new type and sends it without
        // waiting for an ack, then resets the filters of the EQ fragment for the new type. Graphic
        // resets the X equalizer on an AX_DSP_420 and the LC equalizer on any other model;
        // parametric resets the parametric EQ fragment.
        EQ_TYPE oldType = mainActivity.GetEqType();
        // EQ Type has changed!!!!
        if (newType != oldType) {
            mainActivity.SetEqType(newType);
            // EQ_PARAMETRIC sends 1 and anything else sends 0. SendEqType instead maps EQ_GRAPHIC
            // to 0 and anything else to 1.
            set_eq_type_command.SetData(newType.equals(EQ_TYPE.EQ_PARAMETRIC) ? 1 : 0);
            mainActivity.dspService.SendDspCommand(set_eq_type_command);
            String text = "Changing Equalizer Type to " + (newType == EQ_TYPE.EQ_GRAPHIC ? "Graphic" : "Parametric");
            mainActivity.ShowSnackbar(configView, text, Snackbar.LENGTH_LONG);
            if (newType == EQ_TYPE.EQ_GRAPHIC) {
                if (mainActivity.GetAxDspType().equals(AX_DSP_TYPE.AX_DSP_420))
                    mainActivity.mEqualizer_X_Fragment.ResetAllEqFilters(true);
                else mainActivity.mEqualizer_LC_Fragment.ResetAllEqFilters(true);
            }
        else mainActivity.mParametric_EQ_Fragment.ResetAllEqFilters();
    }
}
    /**
     * Sends the activity's current EQ type, then blocks in WaitForAck and returns its value. It
     * needs a non-null service.
     */
    public int SendEqType(){
        DspService dsp_service = mainActivity.GetDspService();

        EQ_TYPE type = mainActivity.GetEqType();

        set_eq_type_command.SetData(type == EQ_TYPE.EQ_GRAPHIC ? 0 : 1);
        dsp_service.SendDspCommand(set_eq_type_command);
        return dsp_service.WaitForAck();
    }
    // -----------------------------------------
    // implement View.OnClickListener
    // -----------------------------------------
    @Override
    public void onClick(View view) {

        // Only the branches that talk to the device check this for null. The file, about and
        // reset-confirm dialogs open regardless.
        DspService dsp_service = mainActivity.GetDspService();

        switch (view.getId()) {
            case R.id.buttonFileRecall: {
                // The current names are kept before the recall dialog opens, because a successful
                // recall replaces them.
                old_vehicle_manufacturer = vehicle_manufacturer;
                old_vehicle_model = vehicle_model;
                AppCompatDialogFragment file_recall_dialog = DialogFileRecall.newInstance();
                file_recall_dialog.setCancelable(false);
                // Request code 0 makes the dialog's result arrive in onActivityResult case 0,
                // where a recall is told apart from a save by resultCode.
                file_recall_dialog.setTargetFragment(this, 0);
                file_recall_dialog.show(getFragmentManager(), "RecallFile");
            }
            break;
            case R.id.buttonFileSave: {
                AppCompatDialogFragment file_save_dialog = DialogFileSave.newInstance();
                file_save_dialog.setCancelable(false);
                file_save_dialog.setTargetFragment(this, 0);
                file_save_dialog.show(getFragmentManager(), "SaveFile");
            }
            break;
            case R.id.buttonVehicle: {
                if (dsp_service != null) {
                    DialogVehicleSelect dialogFragment = new DialogVehicleSelect();
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTargetFragment(this, 0);
                    Bundle args = new Bundle();
                    // The dialog is seeded with the current selection, and the user's choice comes
                    // back through onApplyClick.
                    args.putString("manufacturer", vehicle_manufacturer);
                    args.putString("model", vehicle_model);
                    args.putBoolean("has_oe_amp", vehicle_has_oe_amp);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getFragmentManager(), "Vehicle Select");
                }
            }
            break;

            case R.id.buttonEqType: {
                if (dsp_service != null) {
                    // The current type is passed in so the dialog can show it, and the choice
                    // returns through onDialogEqTypeClick.
                    DialogEqType dialogFragment = DialogEqType.newInstance(mainActivity.GetEqType());
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTargetFragment(this, 0);
                    dialogFragment.show(getFragmentManager(), "Set Eq Type");
                }
            }
            break;

            case R.id.buttonClearPhones: {

                TaskSendCommand taskSendCommand = new TaskSendCommand(dsp_service, this, clear_phone_command);
                // Controls are disabled before the task starts, so no other button can be pressed
                // while the clear-phone command is in flight.
                EnableControls(false);
                taskSendCommand.execute();
            }
            break;

            case R.id.buttonIdentify: {
                if (dsp_service != null) {
                    // Sent without waiting for an ack. The snackbar tells the user the device
                    // should now be playing its chime.
                    dsp_service.SendDspCommand(identify_command);
                    mainActivity.ShowSnackbar(configView, "Chime is Playing", Snackbar.LENGTH_LONG);
                }
            }
            break;

            case R.id.buttonAbout: {
                DialogAbout dialogFragment = new DialogAbout();
                dialogFragment.setCancelable(false);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "About");
            }
            break;

            case R.id.buttonSetPassword: {
                if (dsp_service != null) {
                    DialogPassword dialogFragment = new DialogPassword();
                    dialogFragment.setCancelable(false);
                    dialogFragment.setTargetFragment(this, 0);
                    // SET mode. The entered text comes back through onPasswordDialogClick.
                    dialogFragment.SetType(DialogPassword.PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_SET);
                    dialogFragment.show(getFragmentManager(), "Password");
                }
            }
            break;

            case R.id.buttonLockDown:
                if (dsp_service != null) {
                    // Shows a 40-second countdown (MAX_LOCK_TIME / 1000). A Handler on the current
                    // thread's looper dismisses the progress after 40000 ms, whether or not the
                    // lock task has finished by then.
                    mainActivity.DisplayProgressCountdownDialog("Locking Down Data", MAX_LOCK_TIME / 1000);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.ProgressBarDismiss();
                            Log.i("Lock Down Button", "time out");
                        }
                    }, MAX_LOCK_TIME);
                    // The dirty flag is cleared before the lock command is queued.
                    mainActivity.SetDirtyFlag(false);
                    TaskSendCommand taskSendCommand = new TaskSendCommand(dsp_service, this, lock_command, MAX_LOCK_TIME);
                    taskSendCommand.execute();
                }
                break;
            case R.id.buttonSetDefaults: {
                // No reset is sent here. onDialogConfirmClick sends it only when the user picks
                // the positive "Reset" button.
                DialogConfirm confirm_dialog = DialogConfirm.newInstance(
                        "Confirm Reset",
                        "Reset to Factory Default Settings?",
                        "Cancel",
                        "Reset"
                );
                confirm_dialog.setTargetFragment(this, 0);
                confirm_dialog.show(getFragmentManager(), "confirm");
            }
            break;
        }
    }

    // -------------------------------------------------------------
// onActivityResult
// -------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled. The chosen file name arrives without an extension in the
        // Intent's action string and gets ".xml" appended. A recall is told apart from a save by
        // comparing resultCode with the DIALOG_ACTION ordinals.
        String sb_text;

        switch (requestCode) {
            case 0:   // from the file recall / file save dialogs
                if (resultCode == DIALOG_ACTION.DIALOG_ACTION_RECALL.ordinal()) {
                    String file_name = data.getAction();
                    try {
                        String file_name_ext = file_name + ".xml";
                        // On a successful parse, the in-memory setup is marked as applied and
                        // TaskSendData pushes it to the device under a count-up dialog. Its
                        // completion calls onPostExecuteArg, which reads the data back.
                        if (ReadConfigFile(file_name_ext, true)) {
                            sb_text = "File '" + file_name_ext + "' has been Recalled";
                            mainActivity.ShowSnackbar(configView, sb_text, Snackbar.LENGTH_SHORT);
                            mainActivity.SetNotAppliedFlag(false);
                            mainActivity.DisplayProgressCountupDialog("Sending Data to AX-DSP", 80);
                            TaskSendData taskSendData = new TaskSendData(mainActivity);
                            taskSendData.SetPostCallBeck(this);
                            taskSendData.execute();
                        } else {
                            // ReadConfigFile has already shown its own error dialog before
                            // returning false, so the user sees both that dialog and this
                            // snackbar.
                            sb_text = "File '" + file_name_ext + "' could not be Recalled";
                            mainActivity.ShowSnackbar(configView, sb_text, Snackbar.LENGTH_SHORT);
                        }
                    } catch (org.xmlpull.v1.XmlPullParserException xmlex) {
                        xmlex.printStackTrace();
                    } catch (java.io.IOException ioex) {
                        ioex.printStackTrace();
                    }
                } else if (resultCode == DIALOG_ACTION.DIALOG_ACTION_SAVE.ordinal()) {
                    String file_name = data.getAction();
                    try {
                        String file_name_ext = file_name + ".xml";
                        if (WriteConfigFile(file_name_ext)) {
                            sb_text = "File '" + file_name_ext + "' has been Saved";
                            mainActivity.ShowSnackbar(configView, sb_text, Snackbar.LENGTH_LONG);
                        } else {
                            sb_text = "File '" + file_name_ext + "' Could not be written";
                            mainActivity.ShowSnackbar(configView, sb_text, Snackbar.LENGTH_LONG);
                        }
                    } catch (java.io.IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
                break;
        }
    }

    public void IPostExecuteInterface() {
        Log.i("I'm Here", "okay");
    }

    /**
     * Sets the device buttons to the given state, but About is always enabled. The clear-phones
     * row is hidden first and shown only for AX_DSP_440 with a connected service. The EQ type
     * button is disabled, then shown and set to the given state only when parametric is supported.
     * Save and recall follow FileSaveIsEnabled and ignore the argument. Nothing happens until
     * onCreateView has found the buttons.
     */
    public void EnableControls(Boolean enable) {
        if (defaultButton != null) {
            defaultButton.setEnabled(enable);
            lockButton.setEnabled(enable);
            vehicleTypeButton.setEnabled(enable);
            identifyButton.setEnabled(enable);
            passwordButton.setEnabled(enable);
            // this one we always enable
            aboutButton.setEnabled(true);
            AX_DSP_TYPE type = mainActivity.GetAxDspType();
            clearPhonesLayout.setVisibility(View.GONE);
            if (type == AX_DSP_TYPE.AX_DSP_440) {
                DspService dspService = mainActivity.dspService;
                if (dspService != null && dspService.isConnected()) {
                    clearPhonesLayout.setVisibility(View.VISIBLE);
                    clearPhoneButton.setEnabled(enable);
                }
            }
            // The EQ button is forced off first, so without parametric support it stays disabled
            // whatever the argument.
            eqTypeButton.setEnabled(false);  // extra assurance
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                if (mainActivity.GetSupportsParametric()) {
                    eqTypeButton.setVisibility(View.VISIBLE);
                    eqTypeButton.setEnabled(enable);
                }
                // Skipped when the fragment is detached (getActivity() is null), leaving save and
                // recall in their previous state.
                boolean isEnabled = activity.FileSaveIsEnabled();
                saveButton.setEnabled(isEnabled);
                recallButton.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Builds the same per-model folder that ReadConfigFile and WriteConfigFile use and creates it
     * if missing. It then sets both flags from the storage state and shows the error dialog unless
     * both end up true.
     */
    private void CheckExternalStorage() {
        String subFileName = "";
        // Folder by device model: AX_DSP_440 uses AX_DSP_LC, and every other type uses AX_DSP_X.
        if (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
            subFileName = "/AX_DSP_LC/";
        else subFileName = "/AX_DSP_X/";
        File sdcard = null;
        // From API level R onward the app-specific external files directory is used; older levels
        // place the subfolder under the shared external storage root.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File appDir = mainActivity.getExternalFilesDir(subFileName);
            sdcard = new File(appDir.getAbsolutePath());
        }
        else {
            File baseDir = Environment.getExternalStorageDirectory();
            sdcard = new File(baseDir.getAbsolutePath() + subFileName);
        }

        Log.i("filePath", sdcard.getAbsolutePath() + subFileName);
        sdcard.mkdir();
        mExternalStorageAvailable = sdcard.canRead();
        mExternalStorageWritable = sdcard.canWrite();
        String state = Environment.getExternalStorageState(sdcard);

        if (Environment.MEDIA_MOUNTED.equals(state) || !(mExternalStorageAvailable && mExternalStorageWritable)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to Know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWritable = false;
        }
        if (mExternalStorageAvailable == false || mExternalStorageWritable == false) {
            DisplayExternalStorageError(mExternalStorageAvailable, mExternalStorageWritable);
        }
    }

    /**
     * Picks the message from the two flags, and unreadable takes priority over unwritable. For
     * example, (false, true) gives "Cannot Read or Write Files", (true, false) gives "Cannot Write
     * Files", and (true, true) falls back to "File Error". The parameters shadow the fields of the
     * same name.
     */
    void DisplayExternalStorageError(boolean mExternalStorageAvailable, boolean mExternalStorageWritable) {
        String message = "File Error";
        if (mExternalStorageAvailable == false) {
            message = "Cannot Read or Write Files";
        } else
        if (mExternalStorageWritable == false) {
            message = "Cannot Write Files";
        }
        DialogAlert alert_dialog;
        alert_dialog = DialogAlert.newInstance("Configuration File Error", message);
        alert_dialog.show(getFragmentManager(), "alert");
    }

    /**
     * Turns the stored names and OE-amp flag back into type and model ordinals through the vehicle
     * XML. It sends them as two 16-bit values and waits for an ack. It returns 0 when there is no
     * service or the lookup throws.
     */
    public int SendVehicleType() {
        int ack = 0;
        try {
            DspService dsp_service = ((MainActivity) getActivity()).dspService;
            if (dsp_service != null) {
                MainActivity activity = (MainActivity) getActivity();
                InputStream vehicle_stream = activity.GetVehicleTypeStream();
                List<Integer> id_array = DialogVehicleSelect.GetModelOrdinal(vehicle_stream, vehicle_manufacturer, vehicle_model, vehicle_has_oe_amp);
                int vehicle_type_number = id_array.get(0);
                int vehicle_model_number = id_array.get(1);
                // Each value goes low byte first. For example, type 300 (0x012C) and model 5 give
                // 0x2C, 0x01, 0x05, 0x00; bits above 16 are dropped.
                byte[] vehicle_type_data = {
                        (byte) (vehicle_type_number & 0xFF),
                        (byte) ((vehicle_type_number >> 8) & 0xFF),
                        (byte) (vehicle_model_number & 0xFF),
                        (byte) ((vehicle_model_number >> 8) & 0xFF)
                };
                vehicle_type_command.SetData(vehicle_type_data, vehicle_type_data.length);
                dsp_service.SendDspCommand(vehicle_type_command);

                ack = dsp_service.WaitForAck();
            }

        } catch (org.xmlpull.v1.XmlPullParserException xmlex) {
            xmlex.printStackTrace();
            // A lookup failure is reported with the "Cannot Write Files" message.
            DisplayExternalStorageError(true, false);
        } catch (java.io.IOException ioex) {
            ioex.printStackTrace();
            DisplayExternalStorageError(true, false);
        }
        return ack;
    }

    /**
     * Sends the pause state byte and returns the ack. Any exception, such as a detached fragment
     * where getActivity() is null, is printed and gives 0.
     */
    public int SetCANPause(byte pause_state) {
        int ack = 0;
        try {
            DspService dsp_service = ((MainActivity) getActivity()).dspService;
            if (dsp_service != null) {
                pause_can_command.SetData(pause_state);
                dsp_service.SendDspCommand(pause_can_command);
                ack = dsp_service.WaitForAck();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ack;
    }

    /**
     * With doRead true, opens fileName in the per-model folder; with false, parses the bundled
     * asset sample1.xml. The document is walked once, and at each known start tag the parser is
     * handed to the owner of that section, which consumes its events before the loop continues
     * with parser.next(). Returns true only when the walk finishes. A parse or I/O error,
     * including FileNotFoundException for a missing file, shows the read error dialog and returns
     * false.
     */
    private boolean ReadConfigFile(String fileName, Boolean doRead) throws XmlPullParserException, IOException, NullPointerException {
        FileInputStream file = null;
        InputStream assetStream = null;
        XmlPullParser parser = null;
        boolean return_val = false;
        try {
            if (doRead) {
                String subFileName = "";
                if (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                    subFileName = "/AX_DSP_LC/";
                else subFileName = "/AX_DSP_X/";
                File sdcard = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    File appDir = mainActivity.getExternalFilesDir(subFileName);
                    sdcard = new File(appDir.getAbsolutePath());
                } else {
                    File baseDir = Environment.getExternalStorageDirectory();
                    sdcard = new File(baseDir.getAbsolutePath() + subFileName);
                }
                sdcard.mkdir();
                File config = new File(sdcard, fileName);
                file = new FileInputStream(config);
            } else {
                assetStream = getResources().getAssets().open("sample1.xml");
            }
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            parser = pullParserFactory.newPullParser();
            if (parser != null) {
                if (doRead) {
                    parser.setInput(file, null);
                } else {
                    parser.setInput(assetStream, null);
                }

                int event_type = parser.getEventType();
                while (event_type != XmlPullParser.END_DOCUMENT) {
                    // getName() is null for non-tag events, but tag_name is only switched on for
                    // START_TAG, where it is set.
                    String tag_name = parser.getName();
                    switch (event_type) {
                        case XmlPullParser.START_TAG:
                            // Unknown tags fall through without action, so a file may carry extra
                            // sections. Several tag names share one handler: both input tags go to
                            // the input fragment, and the four level tags go to mLevelsFragment.
                            switch (tag_name) {
                                case "configuration":
                                    ParseConfigurationXmlData(parser);
                                    break;
                                case "crossover":
                                    ((MainActivity) getActivity()).CrossoverFragmentParseXML(parser);
                                    break;
                                case "equalizer": {
                                    Log.i("FragmentConfig", "ReadConfigFile - Equalizer ");
                                    ((MainActivity) getActivity()).EqualizerFragmentParseXML(parser);
                                }
                                break;
                                case "input_levels":
                                case "input_channel":
                                    ((MainActivity) getActivity()).InputFragmentParseXML(parser);
                                    break;

                                case "input_sources":
                                case "amp_turn_on":
                                case "clipping_sensitivity":
                                case "chime_volume":
                                    ((MainActivity) getActivity()).mLevelsFragment.ParseXmlData(parser);
                                    break;

                                case "speaker_delay":
                                    ((MainActivity) getActivity()).DelayFragmentParseXML(parser);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            Log.i("ReadConfigFile", "END_TAG");
                    }
                    event_type = parser.next();
                }
                // Streams are closed only when parsing completes. An exception skips this and
                // leaves them open.
                if (doRead) {
                    if (file != null) {
                        file.close();
                    }
                } else {
                    assetStream.close();
                }
            }
            return_val = true;
        } catch (org.xmlpull.v1.XmlPullParserException xmlex) {
            xmlex.printStackTrace();
            DisplayExternalStorageError(false, true);
        } catch (java.io.IOException ioex) {
            ioex.printStackTrace();
            DisplayExternalStorageError(false, true);
        }
        return return_val;
    }

    /**
     * Writes one ax_dsp root that holds the configuration section, then the levels, delay, input,
     * crossover and equalizer sections. ReadConfigFile dispatches by tag name, so section order
     * does not matter when reading. An existing file of the same name is overwritten. Any
     * exception shows the write error dialog and returns false.
     */
    private boolean WriteConfigFile(String file_name) throws java.io.IOException {
        boolean return_val = false;
        try {
            String subFileName = "";
            if (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                subFileName = "/AX_DSP_LC/";
            else subFileName = "/AX_DSP_X/";
            File sdcard = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File appDir = mainActivity.getExternalFilesDir(subFileName);
                sdcard = new File(appDir.getAbsolutePath());
            } else {
                File baseDir = Environment.getExternalStorageDirectory();
                sdcard = new File(baseDir.getAbsolutePath() + subFileName);
            }

            // A failed mkdirs is only logged. Opening the stream below then throws, and the catch
            // reports the error.
            if (!sdcard.isDirectory()) {
                if (!sdcard.mkdirs()) {
                    Log.i("WriteConfigFile", "Directory not created");
                }
            }
            File file = new File(sdcard, file_name);
            FileOutputStream outstream = new FileOutputStream(file);
            XmlSerializer xml_serializer = Xml.newSerializer();
            xml_serializer.setOutput(outstream, "UTF-8");
            //  header
            xml_serializer.startDocument(null, true);
            //  indentation
            xml_serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            //  root
            xml_serializer.startTag(null, "ax_dsp");
            // Goes first so the vehicle selection precedes the sections written by the other
            // fragments.
            WriteConfigurationXml(xml_serializer);
            ((MainActivity) getActivity()).mLevelsFragment.WriteXml(xml_serializer);
            ((MainActivity) getActivity()).DelayFragmentWriteXML(xml_serializer);
            ((MainActivity) getActivity()).InputFragmentWriteXML(xml_serializer);
            ((MainActivity) getActivity()).CrossoverFragmentWriteXML(xml_serializer);
            ((MainActivity) getActivity()).EqualizerFragmentWriteXML(xml_serializer);
            xml_serializer.endTag(null, "ax_dsp");
            xml_serializer.endDocument();
            xml_serializer.flush();
            outstream.close();
            Log.i("File Length", Long.toString(file.length()));
            return_val = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            DisplayExternalStorageError(true, false);
        }
        return return_val;
    }

    /**
     * Called at the configuration start tag. It advances event by event until an END_TAG named
     * vehicle_type or configuration is reached. At the vehicle_type end tag it sets all three
     * vehicle fields from attribute lookups.
     */
    private void ParseConfigurationXmlData(XmlPullParser parser) throws XmlPullParserException, IOException {
        Boolean done = false;
        int event_type = parser.getEventType();
        String tag_name = "";
        while (!done) {
            tag_name = parser.getName();
            if (event_type == XmlPullParser.END_TAG) {
                if (tag_name.equals("vehicle_type")) {
                    vehicle_manufacturer = parser.getAttributeValue(null, "manufacturer");
                    vehicle_model = parser.getAttributeValue(null, "model");
                    // Boolean.valueOf gives true only for "true", in any letter case; a missing
                    // attribute (null) gives false.
                    vehicle_has_oe_amp = Boolean.valueOf(parser.getAttributeValue(null, "has_oe_amp"));
                    done = true;
                } else if (tag_name.equals("configuration")) {
                    done = true;
                }
            }
            event_type = parser.next();
        }
    }

    /**
     * Null names are replaced with "?" in the fields themselves, so the in-memory selection
     * changes as well as the file. The amp flag is written as "true" or "false" to match
     * Boolean.valueOf in ParseConfigurationXmlData.
     */
    private void WriteConfigurationXml(XmlSerializer serializer) throws java.io.IOException {
        if (vehicle_manufacturer == null) vehicle_manufacturer = "?";
        if (vehicle_model == null) vehicle_model = "?";
        //   configuration
        serializer.startTag(null, "configuration");
        //   vehicle type
        serializer.startTag(null, "vehicle_type");
        serializer.attribute(null, "manufacturer", vehicle_manufacturer);
        serializer.attribute(null, "model", vehicle_model);
        serializer.attribute(null, "has_oe_amp", Boolean.toString(vehicle_has_oe_amp));
        serializer.endTag(null, "vehicle_type");
        serializer.endTag(null, "configuration");
    }

    /**
     * Closes the connection progress, then requests the device status. This blocks in WaitForData
     * inside GetDspStatus.
     */
    public void ConnectionComplete() {
        Log.i("ConnectionComplete", " ");
        mainActivity.ProgressBarDismiss();
        GetDspStatus();
    }

    /**
     * Asks the device for its status and waits for the data to arrive. It needs a non-null
     * service.
     */
    void GetDspStatus() {
        DspService dsp_service = mainActivity.GetDspService();
        DspCommand dsp_command = new DspCommand();
        dsp_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_DSP_STATUS);
        dsp_service.GetDspData(dsp_command);
        dsp_service.WaitForData();
        Log.i("GetDspStatus", "-");
    }


    /**
     * Starts a read of the device data for every value of is_on, 1 or not.
     */
    public void UpdateDspIsOnState(int is_on) {
        if (is_on == 1) {
            Read386Data(this);
        } else {
            Read386Data(this);
        }
    }

    /**
     * Starts TaskRead386DataX with the activity and this fragment, and gives it the service and
     * my_context. Nothing happens when there is no service.
     */
    private void Read386Data(IPostExecuteInterface callback) {
        DspService dsp_service = mainActivity.GetDspService();

        if (dsp_service != null) {
            TaskRead386DataX taskRead386Data = new TaskRead386DataX(mainActivity, this);
            taskRead386Data.dsp_service = dsp_service;
            taskRead386Data.my_context = my_context;
            taskRead386Data.execute();
        }
    }
}

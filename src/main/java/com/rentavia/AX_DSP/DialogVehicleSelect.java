/*
 * A dialog for picking a manufacturer, a model and an OE amp option from a vehicle XML stream, and
 * for mapping that choice to numeric vehicle flags and a model id. Every lookup (manufacturer
 * list, model list, amp data, ids) asks MainActivity for a fresh stream, parses it with an
 * XmlPullParser, reads attributes at each vehicle end tag and closes the stream. onCreateView
 * wires the views and starts a VehicleTypeFile download behind a progress bar, and
 * onActivityCreated fills the manufacturer spinner from the arguments. Picking a manufacturer
 * rebuilds the model spinner, and each selection calls SetOeButtons to set the radio buttons.
 * Apply resolves the ids and hands them to the target fragment's IDialogVehicleListener.
 */
package com.rentavia.AX_DSP;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The dialog is the listener for its own buttons, title, spinners and radio buttons, and it is the
 * done callback for the VehicleTypeFile it creates.
 */
public class DialogVehicleSelect extends AppCompatDialogFragment implements View.OnClickListener, View.OnTouchListener,
                                AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, IPostExecuteInterface
{
    /**
     * Host activity, set in onCreateView before UpdateVehicleFile runs, because that method uses
     * it for the progress bar and as the VehicleTypeFile owner.
     */
    private MainActivity mainActivity;

    private Context my_context;

    /**
     * Kept so that UpdateLists and onItemSelected can build spinner adapters with the dialog's own
     * context.
     */
    private Dialog dialog;

    private Button buttonApply;
    private Button buttonCancel;

    private TextView textTitle;

    private Spinner spinnerModel;
    private Spinner spinnerManufacturer;

    private RadioGroup radioGroupOeAmp;

    private RadioButton radioWithoutOeAmp;
    private RadioButton radioWithOeAmp;

    /**
     * Default OE amp state from the arguments; SetOeButtons uses it only when the vehicle file
     * forces no amp state and the user has not touched the model spinner.
     */
    private boolean has_oe_amp;

    /**
     * Manufacturer name starts as the argument value and is replaced whenever the manufacturer
     * spinner reports a selection.
     */
    private String selected_manuf_name;
    /**
     * Model label, in the same "Model - Years" form that the model spinner shows; it is restored
     * into the spinner after each manufacturer change unless the user touched the model spinner.
     */
    private String selected_model_name;

    /**
     * Replaced with a new adapter on every manufacturer selection.
     */
    private ArrayAdapter<String> adapterModel = null;

    /**
     * Counts taps on the title; every spinner selection resets it to 0, so three taps in a row
     * with no selection in between are needed to reveal hidden vehicles.
     */
    private int displayHiddenClicks = 0;

    /**
     * Created by UpdateVehicleFile; until then GetVehicleTypeStream returns null.
     */
    private VehicleTypeFile vehicleTypeFile = null;

    /**
     * Read by DisplayVehicle; once the title has been tapped three times it stays true until
     * onActivityCreated runs again.
     */
    private boolean showHiddenVehicles;

    /**
     * Set by a touch on the model spinner and cleared once the resulting selection is handled or
     * the lists are reloaded; it tells a user pick apart from a programmatic selection, both in
     * SetOeButtons and when a manufacturer change decides whether to restore the saved model.
     */
    private boolean userClickedOnModel = false;

    /**
     * Parsed from the AMP_TYPE attribute by ParseAmpType; AMP_DIGITAL stands for a missing or
     * unrecognised value.
     */
    private enum AMP_TYPE
    {
        AMP_DIGITAL,
        AMP_GM_DIGITAL,
        AMP_GM_MOST,
        AMP_GM_ETHERNET
    };

    /**
     * Comes from the OE_AMP attribute: NO when the attribute is absent, TRUE or FALSE when the
     * file fixes the amp state.
     */
    private enum FORCE_OE_AMP_STATE
    {
        FORCE_OE_AMP_NO(-1), FORCE_OE_AMP_FALSE(0), FORCE_OE_AMP_TRUE(1);

        /**
         * Id codes -1, 0 and 1 differ from the ordinals 0, 1 and 2; GetVehicleTypeInfo reports the
         * ordinal.
         */
        private int id;

        FORCE_OE_AMP_STATE(int i) {id = i;}
        public int getIdCode()
        {return id;}
    };

    /**
     * Result of GetAmpData for one manufacturer and model pair; SetAmpData fills both fields.
     */
    private static class AmpData
    {
        AMP_TYPE amp_type;
        FORCE_OE_AMP_STATE force_oe_amp;
    }

    /**
     * Handed to the VehicleTypeFile created in UpdateVehicleFile as its done callback; that
     * VehicleTypeFile closes the progress bar itself once its download ends.
     */
    @Override
    public void onPostExecute() {
        mainActivity.ProgressBarDismiss();
    }

    /**
     * The window is set up before the layout is inflated: no title bar, gravity at the top, and a
     * y offset of 100 in the window attributes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        dialog = getDialog();
        // A window feature has to be requested before the dialog's content is set, so this comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.y = 100;

        View my_view = inflater.inflate(R.layout.layout_vehicle_select, container, false);

        my_context = my_view.getContext();

        radioGroupOeAmp = my_view.findViewById(R.id.radioGroupOeAmp);

        radioWithoutOeAmp = my_view.findViewById(R.id.radioWithoutOeAmp);
        radioWithoutOeAmp.setOnCheckedChangeListener(this);
        radioWithOeAmp = my_view.findViewById(R.id.radioWithOeAmp);
        radioWithOeAmp.setOnCheckedChangeListener(this);
        buttonApply = my_view.findViewById(R.id.buttonVehicleApply);
        // Apply stays disabled until a radio button becomes checked or SetOeButtons enables it.
        buttonApply.setEnabled(false);
        buttonApply.setOnClickListener(this);
        buttonCancel = my_view.findViewById(R.id.buttonVehicleCancel);
        buttonCancel.setOnClickListener(this);

        textTitle = my_view.findViewById(R.id.vehicle_select_title);
        textTitle.setOnClickListener(this);

        spinnerManufacturer = my_view.findViewById(R.id.spinManufacturer);
        spinnerManufacturer.setOnItemSelectedListener(this);

        spinnerModel = my_view.findViewById(R.id.spinModel);
        spinnerModel.setOnItemSelectedListener(this);
        // The touch listener is what marks a model selection as coming from the user.
        spinnerModel.setOnTouchListener(this);

        // Must be assigned before UpdateVehicleFile, which calls into the activity.
        mainActivity = (MainActivity) getActivity();

        UpdateVehicleFile();

        return my_view;
    }

    /**
     * Runs after onCreateView, so the spinners exist; it clears the hidden-vehicle state and then
     * loads the lists.
     */
    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        displayHiddenClicks = 0;
        showHiddenVehicles = false;

        UpdateLists();
    }

    /**
     * Shows the progress bar, then creates the VehicleTypeFile with this dialog as its callback;
     * onPostExecute dismisses the bar.
     */
    private void UpdateVehicleFile()
    {
        mainActivity.ProgressBarDisplay("Updating Vehicle Info");

        // The VehicleTypeFile closes the progress bar itself once its download ends.
        vehicleTypeFile = new VehicleTypeFile(mainActivity, true, this);
    }

    /**
     * Reloads the manufacturer spinner from the current arguments, so a reload after the
     * hidden-vehicle tap also puts back the argument manufacturer, model and amp default. Setting
     * the adapter leads to onItemSelected, which fills the model spinner for the selected
     * manufacturer.
     */
    private void UpdateLists()
    {
        try {
            selected_manuf_name = getArguments().getString("manufacturer");
            selected_model_name = getArguments().getString("model");
            has_oe_amp = getArguments().getBoolean("has_oe_amp");

            // Cleared so that the next manufacturer selection restores the argument model into the
            // model spinner.
            userClickedOnModel = false;

            ArrayList<String> manufList = GetManufacturerList();

            ArrayAdapter<String> adapterManufacturer = new ArrayAdapter<>(dialog.getContext(), R.layout.layout_spinner_selected_item, manufList);
            adapterManufacturer.setDropDownViewResource(R.layout.layout_spinner_dropdown);
            spinnerManufacturer.setAdapter(adapterManufacturer);
            int index = adapterManufacturer.getPosition(selected_manuf_name);
            // Passing false selects without animation.
            spinnerManufacturer.setSelection(index, false);

        }
        catch (XmlPullParserException | IOException e) {
            // A parse or read failure only prints a stack trace and leaves the manufacturer
            // spinner as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Programmatic checks from SetOeButtons also land here; clearCheck unchecks both buttons
        // and so never enables Apply through this path.
        if (isChecked)
            buttonApply.setEnabled(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a touch on the model spinner counts as a user pick; the title and other views do
        // not.
        if (v.getId() == spinnerModel.getId())
            userClickedOnModel = true;

        // Returning false leaves the touch to the spinner, so its dropdown still opens.
        return false;
    }

    /**
     * A manufacturer selection rebuilds the model list; a model selection only records the label
     * and updates the amp buttons.
     */
    @Override
    public void onItemSelected(AdapterView<?> parentSpinner,
                               View view, int position, long id) {
        displayHiddenClicks = 0;

        try
        {
            List<String> list;

            if (parentSpinner.equals(spinnerManufacturer))
            {
                selected_manuf_name = parentSpinner.getItemAtPosition(position).toString();

                // Runs while selected_model_name still holds the earlier model, so GetAmpData
                // matches that label against the new manufacturer's entries or falls back to the
                // manufacturer-wide ones.
                SetOeButtons();

                list =  GetModelList(selected_manuf_name);

                adapterModel = new ArrayAdapter<String>(dialog.getContext(), R.layout.layout_spinner_selected_item, list);
                adapterModel.setDropDownViewResource(R.layout.layout_spinner_dropdown);
                spinnerModel.setOnItemSelectedListener(this);
                spinnerModel.setAdapter(adapterModel);

                // The saved model is restored only when there are models to choose from and the
                // user has not just touched the model spinner.
                if (!list.isEmpty() && !userClickedOnModel)
                {
                    int index = adapterModel.getPosition(selected_model_name);
                    spinnerModel.setSelection(index, false);
                }

            }
            else if (parentSpinner.equals(spinnerModel))
            {
                selected_model_name = parentSpinner.getItemAtPosition(position).toString();

                SetOeButtons();

                // Cleared after SetOeButtons has seen it, so later programmatic selections are not
                // taken for user picks.
                userClickedOnModel = false;
            }

        }
        catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of four cases: a GM_ENET vehicle disables both buttons and enables Apply; a
     * forced OE_AMP value checks the matching button and locks both; a selection that is not a
     * user model pick applies the argument default; a user model pick clears the choice and leaves
     * Apply disabled until a button is checked.
     */
    private void SetOeButtons()
    {
        boolean amp_type_known = true;

        AmpData ampData = GetAmpData(selected_manuf_name, selected_model_name);

        //  First handle the special cases that include GM Ethernet or times when
        //  the Amp type has been forced to one or the other by the vehicle file
        if (ampData.amp_type.equals(AMP_TYPE.AMP_GM_ETHERNET))
        {
            //  If it is GM Ethernet then there are no buttons to be pressed.
            radioWithoutOeAmp.setEnabled(false);
            radioWithOeAmp.setEnabled(false);
            // A GM_ENET vehicle needs no amp choice, so Apply can be used at once.
            buttonApply.setEnabled(true);
        }
        else if (ampData.force_oe_amp != FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO)
        {
            //  If the vehicle database specifies the amp type then use this data instead of user input
            radioWithoutOeAmp.setEnabled(false);
            radioWithOeAmp.setEnabled(false);

            if (ampData.force_oe_amp == FORCE_OE_AMP_STATE.FORCE_OE_AMP_TRUE)
                radioWithOeAmp.setChecked(true);
            else
                radioWithoutOeAmp.setChecked(true);
        }
        else if (!userClickedOnModel)
        {
            //  The user must select the type of OE Amp or lack thereof
            amp_type_known = false;
        }
        else
        {
            //  The user just clicked on the model spinner which means that ALL the settings must be reset to
            //  default values.
            radioGroupOeAmp.clearCheck();
            radioWithOeAmp.setEnabled(true);
            radioWithoutOeAmp.setEnabled(true);
            buttonApply.setEnabled(false);
        }

        // Only the third case reaches this block; it checks the argument default and enables
        // Apply.
        if (!amp_type_known)
        {
            //  If the vehicle database does not specify the amp type and the user has not set the amp type then
            //  use the defaults passed in the arguments
            if (has_oe_amp)
                radioWithOeAmp.setChecked(true);
            else
                radioWithoutOeAmp.setChecked(true);
            radioWithOeAmp.setEnabled(true);
            radioWithoutOeAmp.setEnabled(true);
            buttonApply.setEnabled(true);
        }

        //  Now adjust the radio button text for the amp type
        if (ampData.amp_type == AMP_TYPE.AMP_GM_DIGITAL)
        {
            radioWithoutOeAmp.setText("Without Amp");
            radioWithOeAmp.setText("STZ, UQS, or Y91");
        } else if (ampData.amp_type == AMP_TYPE.AMP_GM_MOST)
        {
            radioWithoutOeAmp.setText("Without Amp");
            radioWithOeAmp.setText("UQA or UQG");
        } else
        {
            radioWithoutOeAmp.setText("Without OE Amp");
            radioWithOeAmp.setText("With OE Amp");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view)
    {
        // Overwritten by the vehicle id with the amp bit; 0 is only its value before Apply
        // resolves the ids.
        int flags = 0x0000;

        switch (view.getId())
        {
            case R.id.buttonVehicleApply:
                // With no model selected, "?" is used. GetModelOrdinal then matches only a
                // manufacturer entry that has no Model attribute; if there is none, flags falls
                // back to 0x0001 and model_id to 0.
                if (spinnerModel.getSelectedItem() == null)
                    selected_model_name = "?";
                else
                {
                    selected_model_name = spinnerModel.getSelectedItem().toString();
                    if (selected_model_name == null)
                        selected_model_name = "?";
                }

                // This local shadows the field, so Apply sends the radio button's state, not the
                // argument default.
                boolean has_oe_amp = radioWithOeAmp.isChecked();

                try
                {
                    //------------------------------------------------------------------------------
                    //  This will get both the vehicle Id (with the GM_Ethernet/OE Amp bit set) and the
                    //  Model_Id.
                    //
                    List<Integer> vehicle_id_list = GetVehicleIds(selected_manuf_name, selected_model_name, has_oe_amp);
                    // Index 0 holds the vehicle id combined with the amp bit, and index 1 holds
                    // the Model_Id.
                    flags = vehicle_id_list.get(0);
                    int model_id = vehicle_id_list.get(1);

                    // The receiver is the target fragment, which must implement
                    // IDialogVehicleListener.
                    IDialogVehicleListener iDialogListener = (IDialogVehicleListener) getTargetFragment();
                    iDialogListener.onApplyClick(selected_manuf_name, selected_model_name, has_oe_amp, flags, model_id);
                }
                catch (XmlPullParserException | ClassCastException | IOException e)
                {
                    // A parse error, a read error and a wrong listener type all come out as this
                    // one ClassCastException, and the dialog is not dismissed.
                    throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
                }

                // The dialog closes only after the listener has received the selection.
                dismiss();
                break;
            case R.id.buttonVehicleCancel:
                dismiss();
                break;
            case R.id.vehicle_select_title:
                displayHiddenClicks++;

                // The count has reached 3, so hidden entries are shown, the title turns red and
                // both lists are rebuilt. Rebuilding triggers a spinner selection, which resets
                // the count.
                if (displayHiddenClicks > 2)
                {
                    showHiddenVehicles = true;
                    textTitle.setTextColor(Color.RED);
                    UpdateLists();
                }
                break;
        }
    }

    /**
     * Passing null as the encoding leaves the parser to detect it from the stream.
     */
    private static XmlPullParser  CreateParser(InputStream my_vehicle_type_file) throws XmlPullParserException
    {
        XmlPullParser xpp = null;

        XmlPullParserFactory xppf;

        xppf = XmlPullParserFactory.newInstance();
        xpp = xppf.newPullParser();

        if (xpp != null)
            xpp.setInput(my_vehicle_type_file, null);

        return xpp;
    }

    /**
     * Collects each distinct manufacturer that has at least one vehicle DisplayVehicle accepts,
     * then sorts the list. An empty list comes back when no stream is available.
     */
    private ArrayList<String> GetManufacturerList() throws XmlPullParserException, IOException
    {
        ArrayList<String> manuf_list = null;

        manuf_list = new ArrayList<>();

        XmlPullParser xpp;

        InputStream my_vehicle_type_file;

        APP_TYPE app_type = MainActivity.GetAppType();

        my_vehicle_type_file = ((MainActivity)getActivity()).GetVehicleTypeStream();

        if (my_vehicle_type_file != null)
        {
            xpp = CreateParser(my_vehicle_type_file);

            if (xpp != null)
            {
                int eventType = xpp.getEventType();
                String startTag;

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            startTag = xpp.getName();

                            if (startTag.equals("vehicle"))
                            {
                                Set<String> temp_hash_set;
                                String manuf_name = xpp.getAttributeValue(null, "Manufacturer");
                                // A fresh set copied from the list gives the duplicate check for
                                // this entry, so each manufacturer is added only once.
                                temp_hash_set = new HashSet<>(manuf_list);

                                if (DisplayVehicle(xpp, manuf_name, app_type))
                                {
                                    if (!temp_hash_set.contains(manuf_name))
                                    {
                                        manuf_list.add(manuf_name);
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }

                    if (eventType != XmlPullParser.END_DOCUMENT)
                        eventType = xpp.next();
                }

                // The stream is closed here only when a parser was created.
                my_vehicle_type_file.close();

                Collections.sort(manuf_list);
            }
        }

        return manuf_list;
    }

    /**
     * Builds sorted model labels for one manufacturer, compared case-sensitively, from the entries
     * DisplayVehicle accepts. Entries without a Model attribute are skipped here, though
     * GetModelOrdinal and GetAmpData treat them as manufacturer-wide entries.
     */
    private ArrayList<String> GetModelList(String manufacturer_name) throws XmlPullParserException, IOException
    {
        XmlPullParser xpp;

        InputStream my_vehicle_type_file;

        APP_TYPE app_type = MainActivity.GetAppType();

        ArrayList<String> model_list;

        model_list = new ArrayList<>();

        my_vehicle_type_file = ((MainActivity)getActivity()).GetVehicleTypeStream();

        if (my_vehicle_type_file != null)
        {
            xpp = CreateParser(my_vehicle_type_file);

            int eventType = xpp.getEventType();
            String startTag;

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        startTag = xpp.getName();
                        if (startTag.equals("vehicle"))
                        {
                            String manuf_name = xpp.getAttributeValue(null, "Manufacturer");

                            if (manuf_name.equals(manufacturer_name))
                            {
                                if (DisplayVehicle(xpp, manuf_name, app_type))
                                {
                                    String model_name = xpp.getAttributeValue(null, "Model");

                                    if (model_name != null)
                                    {
                                        String years = xpp.getAttributeValue(null, "Years");

                                        // The label joins Model and Years with " - ", so Model "A"
                                        // with Years "B" shows as "A - B"; GetModelOrdinal,
                                        // GetAmpData and GetVehicleTypeInfo rebuild the same form
                                        // to compare.
                                        if (years != null)
                                            model_name = model_name + " - " + years;

                                        model_list.add(model_name);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }

                eventType = xpp.next();
            }

            my_vehicle_type_file.close();

            Collections.sort(model_list);
        }
        return model_list;
    }

    /**
     * Decides whether the current vehicle entry is listed for this app type. Any Hidden attribute,
     * whatever its value, hides the entry unless hidden vehicles are on.
     */
    boolean DisplayVehicle(XmlPullParser xpp, String manuf_name, APP_TYPE app_type)
    {
        boolean display = true;

        String hidden = xpp.getAttributeValue(null, "Hidden");

        if ((hidden != null) && !showHiddenVehicles)
            display = false;
        else
        {
            String display_ax = xpp.getAttributeValue(null, "Display_AX");
            // Only the value "true", in any case, sets each display flag; a missing or other value
            // counts as false.
            boolean display_ax_bool = display_ax != null && display_ax.equalsIgnoreCase("true");

            String display_ax_m = xpp.getAttributeValue(null, "Display_AX_M");
            boolean display_ax_m_bool = display_ax_m != null && display_ax_m.equalsIgnoreCase("true");

            boolean display_ax_e_bool;

            // For AX_E, the manufacturer literal " General", leading space included, is eligible;
            // otherwise an entry is AX_E-eligible only when its AMP_TYPE is GM_ENET.
            if (app_type.equals(APP_TYPE.APP_TYPE_AX_E) && manuf_name.equals(" General"))
                display_ax_e_bool = true;
            else
            {
                String amp_type = xpp.getAttributeValue(null, "AMP_TYPE");
                display_ax_e_bool = amp_type != null && amp_type.equalsIgnoreCase("GM_ENET");
            }

            // AX_M shows Display_AX_M entries, and AX_E shows the eligible entries above. AX shows
            // entries that are neither of those and either have Display_AX true or are not the
            // single manufacturer named in this test. BC shows only that manufacturer. For
            // example, an AX app drops an entry with Display_AX_M "true" even when Display_AX is
            // "true".
            if (!((app_type.equals(APP_TYPE.APP_TYPE_AX_M) && display_ax_m_bool)
                || (app_type.equals(APP_TYPE.APP_TYPE_AX_E) && display_ax_e_bool)
                || ((app_type.equals(APP_TYPE.APP_TYPE_AX)) && (!display_ax_m_bool && !display_ax_e_bool && (display_ax_bool || !manuf_name.equalsIgnoreCase("Harley"))))
                || ((app_type == APP_TYPE.APP_TYPE_BC) && manuf_name.equalsIgnoreCase("Harley"))))
                display = false;
        }

        return display;
    }

    /**
     * Opens a new stream from the activity and resolves the ids for the chosen manufacturer, model
     * and amp state.
     */
    List<Integer> GetVehicleIds(String manufacturer_name, String model_name, boolean has_oe_amp)
            throws XmlPullParserException, IOException
    {
            InputStream my_vehicle_type_file;

            my_vehicle_type_file = ((MainActivity)getActivity()).GetVehicleTypeStream();

            return GetModelOrdinal(my_vehicle_type_file, manufacturer_name, model_name, has_oe_amp);
    }

    /**
     * Finds the first vehicle entry of the manufacturer, compared case-sensitively, whose label
     * equals model_name or which has no Model attribute at all. It returns [Id OR amp bit,
     * Model_Id], or [0x0001, 0] when nothing matches. A model-less entry placed before the wanted
     * model wins the match.
     */
    static List<Integer> GetModelOrdinal(InputStream my_vehicle_type_file,
                                                                String manufacturer_name, String model_name, boolean has_oe_amp)
                                                                throws XmlPullParserException, IOException
    {
        XmlPullParser xpp;

        int model_id = 0;
        int result = 0x0001;  // Start with No OE Amp and no GM Ethernet

        List<Integer> vehicle_id_list = new ArrayList<>();

        xpp = CreateParser(my_vehicle_type_file);
        //  Get the amp_type so we know if GM Ethernet is being used. If GM_Ethernet is being used then the
        //  has_oe_amp flag has no meaning.
        int eventType = xpp.getEventType();
        String startTag;
        boolean found_vehicle = false;

        while ((!found_vehicle) && (eventType != XmlPullParser.END_DOCUMENT))
        {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    startTag = xpp.getName();
                    if (startTag.equals("vehicle"))
                    {
                        String manuf_name = xpp.getAttributeValue(null, "Manufacturer");
                        if (manuf_name.equals(manufacturer_name))
                        {
                            String amp_type_string = xpp.getAttributeValue(null, "AMP_TYPE");
                            String new_model_name = xpp.getAttributeValue(null, "Model");

                            if (new_model_name != null)
                            {
                                String years = xpp.getAttributeValue(null, "Years");

                                if (years != null)
                                    new_model_name = new_model_name + " - " + years;

                                if (new_model_name.equals(model_name))
                                {
                                    int vehicle_id = 0;

                                    String id = xpp.getAttributeValue(null, "Id");

                                    if (id != null)
                                        vehicle_id = Integer.valueOf(id);

                                    String mod_id = xpp.getAttributeValue(null, "Model_Id");

                                    if (mod_id != null)
                                        model_id = Integer.valueOf(mod_id);

                                    // Example: Id 4 with no OE amp and no AMP_TYPE gives 4 | 1 =
                                    // 5, and with an OE amp it gives 4. An Id that already has bit
                                    // 0 set keeps it either way.
                                    result = vehicle_id | GetAmpOffset(has_oe_amp, amp_type_string);
                                    found_vehicle = true;
                                }
                            }
                            else
                            {
                                int vehicle_id = 0;

                                String id = xpp.getAttributeValue(null, "Id");

                                if (id != null)
                                    vehicle_id = Integer.valueOf(id);

                                // A manufacturer-wide match keeps model_id at 0, since its
                                // Model_Id is not read.
                                result = vehicle_id | GetAmpOffset(has_oe_amp, amp_type_string);
                                found_vehicle = true;
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
            }

            if (!found_vehicle)
                eventType = xpp.next();
        }

        // The stream is closed whether or not a vehicle matched.
        my_vehicle_type_file.close();

        vehicle_id_list.add(0, result);
        vehicle_id_list.add(1, model_id);

        return vehicle_id_list;
    }

    /**
     * Scans the manufacturer's entries, compared case-insensitively. Each model-less entry
     * overwrites the result as it passes, so the last one before the stop wins, and the entry
     * whose label matches the model ends the search. A parse or read failure prints a trace and
     * returns what had been gathered so far, which starts as NO and AMP_DIGITAL.
     */
    private AmpData GetAmpData(String manuf_name, String model_name)
    {
        XmlPullParser xpp;

        InputStream my_vehicle_type_file;

        AmpData ampData = new AmpData();

        ampData.force_oe_amp = FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO;
        ampData.amp_type = AMP_TYPE.AMP_DIGITAL;

        try{
            my_vehicle_type_file = ((MainActivity)getActivity()).GetVehicleTypeStream();

            xpp = CreateParser(my_vehicle_type_file);
            //  Get the amp_type so we know if GM Ethernet is being used.
            int eventType = xpp.getEventType();
            String startTag;
            boolean stop_searching = false;

            while ((!stop_searching) && (eventType != XmlPullParser.END_DOCUMENT))
            {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        startTag = xpp.getName();
                        if (startTag.equals("vehicle"))
                        {
                            String manufacturer_name = xpp.getAttributeValue(null, "Manufacturer");

                            if (manufacturer_name.equalsIgnoreCase(manuf_name))
                            {
                                String new_model_name = xpp.getAttributeValue(null, "Model");

                                if (new_model_name == null)
                                {
                                    ampData = SetAmpData(ampData, xpp);
                                }
                                else
                                {
                                    String years = xpp.getAttributeValue(null, "Years");

                                    if (years != null)
                                        new_model_name = new_model_name + " - " + years;

                                    if (new_model_name.equalsIgnoreCase(model_name))
                                    {
                                        ampData = SetAmpData(ampData, xpp);
                                        stop_searching = true;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }

                if (!stop_searching)
                    eventType = xpp.next();
            }

            my_vehicle_type_file.close();
        }
        catch (XmlPullParserException | IOException e)
        {
            e.printStackTrace();
        }

        return ampData;
    }

    /**
     * Both fields are reset first, so an entry without OE_AMP or AMP_TYPE clears values left by an
     * earlier model-less entry.
     */
    private static AmpData SetAmpData(AmpData ampData, XmlPullParser xpp)
    {
        ampData.force_oe_amp = FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO;
        ampData.amp_type = AMP_TYPE.AMP_DIGITAL;

        String has_oe_amp = xpp.getAttributeValue(null, "OE_AMP");

        // OE_AMP "true" in any case forces the amp on, and any other value present forces it off.
        if (has_oe_amp != null)
            ampData.force_oe_amp = has_oe_amp.equalsIgnoreCase("true") ? FORCE_OE_AMP_STATE.FORCE_OE_AMP_TRUE : FORCE_OE_AMP_STATE.FORCE_OE_AMP_FALSE;


        String amp_type_string = xpp.getAttributeValue(null, "AMP_TYPE");

        ampData.amp_type = ParseAmpType(amp_type_string);

        return ampData;
    }

    /**
     * Matching ignores case; an unknown or missing name maps to AMP_DIGITAL.
     */
    private static AMP_TYPE ParseAmpType(String amp_type_name)
    {
        AMP_TYPE amp_type = AMP_TYPE.AMP_DIGITAL;

        if (amp_type_name != null)
        {
            if (amp_type_name.equalsIgnoreCase("GM_DIGITAL"))
                amp_type = AMP_TYPE.AMP_GM_DIGITAL;
            else if (amp_type_name.equalsIgnoreCase("GM_MOST"))
                amp_type = AMP_TYPE.AMP_GM_MOST;
            else if (amp_type_name.equalsIgnoreCase("GM_ENET"))
                amp_type = AMP_TYPE.AMP_GM_ETHERNET;
        }

        return amp_type;
    }

    /**
     * Bit 0 of the vehicle flags means no OE amp. It is never set for GM_ENET: has_oe_amp false
     * with AMP_TYPE "GM_ENET" gives 0, while the same with no AMP_TYPE gives 1.
     */
    private static int GetAmpOffset(boolean has_oe_amp, String amp_type_string)
    {
        int amp_offset = 0;

        if (amp_type_string != null)
        {
            try{
                if (amp_type_string.equalsIgnoreCase("GM_ENET"))
                {
                    amp_offset = 0x0000;
                }
                else
                {
                    //  Bit 0 set means the vehicle has no OE amp
                    amp_offset = has_oe_amp ? 0x0000 : 0x0001;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            amp_offset = has_oe_amp ? 0x0000 : 0x0001;
        }

        return amp_offset;
    }

    /**
     * Turns flags and a model id back into [manufacturer, model label, has_oe_amp, force state
     * ordinal] from the first entry whose Id and Model_Id match. When nothing matches, the result
     * is "?", "?", "false" and "0".
     */
    static List<String> GetVehicleTypeInfo(InputStream vehicle_file, int vehicle_id_flags, int model_id)
            throws XmlPullParserException, IOException
    {
        XmlPullParser xpp;

        String id = "?";
        String mod_id = "?";
        String my_manuf = "?";
        String my_model = "?";
        boolean has_oe_amp = false;
        FORCE_OE_AMP_STATE force_oe_amp = FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO;

        xpp = CreateParser(vehicle_file);

        int eventType = xpp.getEventType();
        String startTag;
        boolean finished_reading = false;

        while (!finished_reading && (eventType != XmlPullParser.END_DOCUMENT))
        {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    startTag = xpp.getName();
                    if (startTag.equals("vehicle"))
                    {
                        String vehicle_oe_amp = xpp.getAttributeValue(null, "OE_AMP");

                        String vehicle_id_string;

                        // When an entry fixes OE_AMP, its Id has to equal the full flags.
                        // Otherwise bit 0 is masked off first: flags 5 gives "4", which matches an
                        // entry with Id "4".
                        if (vehicle_oe_amp != null)
                            vehicle_id_string = Integer.toString(vehicle_id_flags);
                        else
                            vehicle_id_string = Integer.toString(vehicle_id_flags & 0xFFFE);

                        id = xpp.getAttributeValue(null, "Id");
                        mod_id = xpp.getAttributeValue(null, "Model_Id");

                        // Flags and model id both 0 are replaced by 1 and 1. This happens after
                        // the first entry's id string has been built, so that entry is compared
                        // with "0" and later entries with the new values.
                        if ((vehicle_id_flags == 0) && (model_id == 0))
                        {
                            vehicle_id_flags = 1;
                            model_id = 1;
                        }

                        Log.i("GetVehicleTypeInfo", "Id: " + id + " - modelId: " + mod_id + " - Manuf: " + my_manuf + " - Model: " + my_model);

                        //  Both the vehicle Id and the Model_Id (0 when missing) must match
                        if ((id.equals(vehicle_id_string)) &&
                            ((mod_id != null ? Integer.parseInt(mod_id) : 0) == model_id))
                        {
                            my_manuf = xpp.getAttributeValue(null, "Manufacturer");
                            my_model = xpp.getAttributeValue(null, "Model");

                            if (my_model != null)
                            {
                                String years = xpp.getAttributeValue(null, "Years");

                                if (years != null)
                                    my_model = my_model + " - " + years;
                            }

                            if (vehicle_oe_amp != null)
                            {
                                // Here only the exact lowercase "true" counts, unlike SetAmpData.
                                // Without OE_AMP the amp is taken as present when bit 0 is clear:
                                // flags 4 gives true, flags 5 gives false.
                                has_oe_amp = Objects.equals(vehicle_oe_amp, "true");
                                force_oe_amp = Objects.equals(vehicle_oe_amp, "true") ? FORCE_OE_AMP_STATE.FORCE_OE_AMP_TRUE : FORCE_OE_AMP_STATE.FORCE_OE_AMP_FALSE;
                            }
                            else
                                has_oe_amp = (vehicle_id_flags & 0x0001) <= 0;

                            finished_reading = true;
                        }

                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
            }

            if (!finished_reading)
                eventType = xpp.next();
        }

        vehicle_file.close();

        List<String> vehicle_type_info = new ArrayList<String>();

        vehicle_type_info.add(0, my_manuf);
        vehicle_type_info.add(1, my_model);
        vehicle_type_info.add(2, Boolean.toString(has_oe_amp));
        // The ordinal is 0 for NO, 1 for FALSE and 2 for TRUE, not the -1, 0 and 1 id codes.
        vehicle_type_info.add(3, Integer.toString(force_oe_amp.ordinal()));

        return vehicle_type_info;
    }

    /**
     * Returns the downloaded vehicle file's stream, or null while no VehicleTypeFile has been
     * created.
     */
    InputStream GetVehicleTypeStream()
    {
        InputStream vehicle_type_stream = null;

        if (vehicleTypeFile != null)
            vehicle_type_stream = vehicleTypeFile.GetInputStream();

        return vehicle_type_stream;
    }
}

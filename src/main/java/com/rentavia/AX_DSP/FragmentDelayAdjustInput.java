/*
 * Edits five speaker distances in inches, one field each for the left and right front, the left
 * and right rear and the subwoofer. Each edit is clamped to 0 to 99, and a changed value sends all
 * five to the DSP. A hidden text view holds focus when no field is being edited, and onFocusChange
 * sets keypad_visible, so only user edits in a focused field send data. SetDelayData and
 * ParseXmlData fill the fields, and WriteXml saves them as attributes of a speaker_delay element.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FragmentDelayAdjustInput extends CScreenNavigation implements View.OnClickListener,
                                                                           TextView.OnEditorActionListener,
                                                                           TextWatcher, View.OnFocusChangeListener {

    private EditText editLeftFront;
    private EditText editRightFront;
    private EditText editLeftRear;
    private EditText editRightRear;
    private EditText editSubWoofer;
    private TextView textFocusHolder;
    private View my_view;
    private InputMethodManager input_manager;
    /**
     * Upper bound for a typed value; larger numbers are cut to it.
     */
    final int MAX_DELAY_INCHES = 99;
    /**
     * True while an edit field has focus; afterTextChanged ignores text changes otherwise, so
     * fields filled by code send nothing.
     */
    private boolean keypad_visible = false;
    /**
     * The focused field's value when it took focus, then the last value sent from it. A change
     * equal to it sends nothing.
     */
    private int last_inches_sent = 0;
    MainActivity mainActivity;

    public FragmentDelayAdjustInput() {
        // Required empty public constructor
    }

    public static FragmentDelayAdjustInput newInstance () {
        return new FragmentDelayAdjustInput();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_delay_adjust_input, container, false);

        my_view = view;
        if (view != null) {
            editLeftFront = view.findViewById(R.id.editLeftFront);
            // Brings up the numeric keypad while the field holds any text.
            editLeftFront.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            editLeftFront.setFocusableInTouchMode(true);
            editLeftFront.setOnEditorActionListener(this);
            editLeftFront.addTextChangedListener(this);
            editLeftFront.setOnFocusChangeListener(this);

            editRightFront = my_view.findViewById(R.id.editRightFront);
            editRightFront.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            editRightFront.setFocusableInTouchMode(true);
            editRightFront.setOnEditorActionListener(this);
            editRightFront.addTextChangedListener(this);
            editRightFront.setOnFocusChangeListener(this);

            editLeftRear = my_view.findViewById(R.id.editLeftRear);
            editLeftRear.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            editLeftRear.setFocusableInTouchMode(true);
            editLeftRear.setOnEditorActionListener(this);
            editLeftRear.addTextChangedListener(this);
            editLeftRear.setOnFocusChangeListener(this);

            editRightRear = my_view.findViewById(R.id.editRightRear);
            editRightRear.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            editRightRear.setFocusableInTouchMode(true);
            editRightRear.setOnEditorActionListener(this);
            editRightRear.addTextChangedListener(this);
            editRightRear.setOnFocusChangeListener(this);

            editSubWoofer = my_view.findViewById(R.id.editSubWoofer);
            editSubWoofer.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            editSubWoofer.setFocusableInTouchMode(true);
            editSubWoofer.setOnEditorActionListener(this);
            editSubWoofer.addTextChangedListener(this);
            editSubWoofer.setOnFocusChangeListener(this);

            textFocusHolder = my_view.findViewById(R.id.textFocusHolder);
            textFocusHolder.setFocusable(true);
            textFocusHolder.setFocusableInTouchMode(true);
            textFocusHolder.setOnFocusChangeListener(this);
            // Moving focus here keeps the keypad closed and keypad_visible false.
            textFocusHolder.requestFocus(); // be sure nothing in the editors has focus
            input_manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The fields stay disabled until EnableControls(true) is called.
            EnableControls (false);
        }

        return my_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        textFocusHolder.requestFocus(); // be sure nothing has focus on entering fragment
        HideKeypad();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus == true) {
            switch (view.getId()) {
                case R.id.editLeftFront:
                case R.id.editLeftRear:
                case R.id.editRightFront:
                case R.id.editRightRear:
                case R.id.editSubWoofer:
                    keypad_visible = true;
                    // Remembers the value on entry so that typing the same number again sends
                    // nothing.
                    last_inches_sent = GetEditTextValue((EditText) view);
                    break;

                default:
                    // Focus on the holder view means no field is being edited.
                    keypad_visible = false;
                    break;

            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * An empty field counts as 0; text that is not a whole number throws NumberFormatException.
     */
    int GetEditTextValue(EditText field) {
        String text = String.valueOf (field.getText());
        return Integer.parseInt(text.isEmpty() ? "0" : text);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden == true) {
            HideKeypad();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Skipped unless a field has focus, which keeps changes made by code from being sent.
        if (keypad_visible == true) {
            String num = editable.toString();

            Log.i ("afterTextChanged", num);

            if (num.isEmpty()) {
                last_inches_sent = 9999; // force to be different on reentry with no number so that 0 gets sent
                num = "0";
            }

            // With three or more characters the first is dropped; for example "457" becomes 57,
            // and "1234" becomes 234, which is then clamped to 99.
            int number_as_integer = Integer.valueOf(num.length() > 2 ? num.substring(1) : num);

            if (number_as_integer > MAX_DELAY_INCHES) { // limit delay value
                number_as_integer = MAX_DELAY_INCHES;
            }

            // setText below runs this method again, but the new text equals last_inches_sent then,
            // so the re-entry sends nothing. Example: "457" leads to sending 57 and setting the
            // text "57", and the second pass finds 57 equal to 57.
            if (number_as_integer != last_inches_sent) { // has value changed?
                last_inches_sent = number_as_integer;
                num = Integer.toString(number_as_integer);

                // The field that changed is found by comparing Editable references.
                if (editable == editLeftFront.getEditableText()) {
                    editLeftFront.setText(num);
                    // Keeps the cursor after the last digit.
                    editLeftFront.setSelection(num.length());
                }
                else if (editable == editRightFront.getEditableText()) {
                    editRightFront.setText(num);
                    editRightFront.setSelection(num.length());
                }
                else if (editable == editLeftRear.getEditableText()) {
                    editLeftRear.setText(num);
                    editLeftRear.setSelection(num.length());
                }
                else if (editable == editRightRear.getEditableText()) {
                    editRightRear.setText(num);
                    editRightRear.setSelection(num.length());
                }
                else if (editable == editSubWoofer.getEditableText()) {
                    editSubWoofer.setText(num);
                    editSubWoofer.setSelection(num.length());
                }

                // All five values are sent, not just the one that changed.
                SendData();
            }
        }
    }

    @Override
    public void onClick(View view) {
        HideKeypad();
    }

    /**
     * Any editor action, such as the keypad's done key, closes the keypad and is consumed.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Log.i("----> onKey", Integer.toString(i) + " - ");
        HideKeypad();
        return true;
    }

    /**
     * Moving focus to the holder also clears keypad_visible through onFocusChange before the soft
     * keypad is hidden.
     */
    private void HideKeypad() {
        if (textFocusHolder != null) {
            textFocusHolder.requestFocus();
        }

        if (input_manager != null) {
            input_manager.hideSoftInputFromWindow(my_view.getWindowToken(), 0);
        }
    }

    /**
     * These setText calls go through afterTextChanged, which sends nothing while no field has
     * focus.
     */
    public void SetDelayData (int left_front, int right_front, int left_rear, int right_rear, int subwoofer) {
        editLeftFront.setText (String.valueOf(left_front));
        editRightFront.setText (String.valueOf(right_front));
        editLeftRear.setText (String.valueOf(left_rear));
        editRightRear.setText (String.valueOf(right_rear));
        editSubWoofer.setText (String.valueOf(subwoofer));
    }

    public void EnableControls (Boolean enable) {
        // All five fields are set together in onCreateView, so checking one is enough.
        if (editLeftFront != null) {
            editLeftFront.setEnabled(enable);
            editRightFront.setEnabled(enable);
            editLeftRear.setEnabled(enable);
            editRightRear.setEnabled(enable);
            editSubWoofer.setEnabled(enable);
        }
    }

    //
    // Sends the delay values of all speakers to the DSP.
    //
    public boolean SendData() {
        // Returns false and sends nothing while the activity is not connected.
        MainActivity activity = (MainActivity) getActivity();
        boolean ret_val = false; // default no data sent

        if (activity.Connected () == true) {
            // The service comes from the mainActivity field, while the connection check and the
            // WaitForAck call use the activity fetched above.
            DspService dspService = mainActivity.GetDspService();

            // Empty fields are sent as 0.
            int leftFront = GetEditTextValue(editLeftFront);
            int rightFront = GetEditTextValue(editRightFront);
            int leftRear = GetEditTextValue (editLeftRear);
            int rightRear = GetEditTextValue (editRightRear);
            int subWoofer = GetEditTextValue (editSubWoofer);

            dspService.SendDspDelay (new DspDelay(leftFront, rightFront, leftRear, rightRear, subWoofer));
            activity.dspService.WaitForAck();
            ret_val = true;
        }

        return ret_val;
    }

    //
    // Reads the speaker delay values from the attributes of the
    // "speaker_delay" tag, stopping at its end tag.
    //
    public void ParseXmlData(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Walks events from the parser's current position until the end tag of speaker_delay, then
        // fills the fields from that element's attributes.
        String tag_found;
        String parameter_value;

        Boolean done = false;
        int event_type = parser.getEventType();
        while (done != true) {
            tag_found = parser.getName();

            if (event_type == XmlPullParser.END_TAG) {
                if (tag_found.equals("speaker_delay")) {
                    parameter_value = parser.getAttributeValue (null, "left_front_distance");
                    editLeftFront.setText (parameter_value);

                    parameter_value = parser.getAttributeValue (null, "right_front_distance");
                    editRightFront.setText (parameter_value);

                    parameter_value = parser.getAttributeValue (null, "left_rear_distance");
                    editLeftRear.setText (parameter_value);

                    parameter_value = parser.getAttributeValue (null, "right_rear_distance");
                    editRightRear.setText (parameter_value);

                    parameter_value = parser.getAttributeValue (null, "sub_woofer_distance");
                    editSubWoofer.setText (parameter_value);

                    done = true;
                }
            }

            // Advances on every pass, including the one that finds the end tag, so the parser ends
            // up one event past speaker_delay.
            event_type = parser.next(); // go to next event
        }
    }

    /**
     * Writes the fields' text exactly as shown, using the attribute names that ParseXmlData reads.
     */
    public void WriteXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "speaker_delay");

        serializer.attribute(null, "left_front_distance", editLeftFront.getText().toString());
        serializer.attribute(null, "right_front_distance", editRightFront.getText().toString());
        serializer.attribute(null, "left_rear_distance", editLeftRear.getText().toString());
        serializer.attribute(null, "right_rear_distance", editRightRear.getText().toString());
        serializer.attribute(null, "sub_woofer_distance", editSubWoofer.getText().toString());

        serializer.endTag(null, "speaker_delay");
    }
}

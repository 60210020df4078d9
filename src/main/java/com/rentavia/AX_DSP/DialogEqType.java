package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

/*
    DialogEqType is a Modal dialog that provides a list of two entries
    "Parametric" and "Graphic" from which the user selects the type of Equalizer to be
    displayed for channel setup.  Both buttons report through the callback interface
    and close the dialog; only the "OK" button takes over the selected type.

 */

public class DialogEqType extends AppCompatDialogFragment implements View.OnClickListener {
    /**
     * The type is passed through a static field rather than arguments. All instances share it, and
     * each newInstance call overwrites it.
     */
    static EQ_TYPE eq_type;
    private Button buttonCancel, buttonOK;
    private RadioButton radioGraphic, radioParametric;
    private IDialogEqTypeListener callback_listener;
    private TextView textMessage, textTitle;

    // Create the dialogue with the current EQ type
    static DialogEqType newInstance(EQ_TYPE type) {               // type = current EQ type
        eq_type = type;
        return new DialogEqType();
    }

    // inflate the layout and initialize all screen elements
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_eq_type, container, false);
        radioGraphic = view.findViewById(R.id.radioEqTypeGraphic);
        radioParametric = view.findViewById(R.id.radioEqTypeParametric);
        // Any value other than EQ_PARAMETRIC, including null, preselects Graphic.
        if (eq_type == EQ_TYPE.EQ_PARAMETRIC) {
            radioParametric.setChecked(true);
        } else {
            radioGraphic.setChecked(true);
        }

        buttonOK = view.findViewById(R.id.buttonOk);
        buttonOK.setOnClickListener(this);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The target fragment must implement IDialogEqTypeListener, or this cast throws. It must
        // also be set before showing, because onClick calls the listener unconditionally.
        callback_listener = (IDialogEqTypeListener)getTargetFragment();
        super.onActivityCreated(savedInstanceState);
    }

    // click callback
    @Override
    public void onClick(View v) {
        // Cancel reports false along with the type that was passed to newInstance, unchanged.
        boolean valid_click = false;
        try {
            if( v.getId() == R.id.buttonOk ){
                valid_click = true;
                // OK stores the chosen radio button in eq_type before reporting true.
                if(radioParametric.isChecked() == true)
                    eq_type = EQ_TYPE.EQ_PARAMETRIC;
                else
                    eq_type = EQ_TYPE.EQ_GRAPHIC;
            }
            callback_listener.onDialogEqTypeClick(eq_type, valid_click);
        } catch (ClassCastException exc) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
        dismiss();
    }
}

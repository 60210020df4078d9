package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

/*
    DialogAlert is a Modal dialog that displays an informational message.  It
    implements the callback interface to process the click responses.
 */

public class DialogAlert extends AppCompatDialogFragment implements View.OnClickListener {
    private TextView textMessage, textTitle;

    // Create the dialogue with its title and message
    static DialogAlert newInstance(String title, String message) {
        // Arguments go in a Bundle so the title and message survive the framework recreating this
        // fragment.
        DialogAlert f = new DialogAlert();
        Bundle args = new Bundle();
        args.putString("title" , title);
        args.putString("message" , message);

        // Supply <title> and <message> arguments.
        f.setArguments(args);

        return f;
    }

    // inflate the layout and initialize all screen elements
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.layout_alert, container, false);
        textTitle = view.findViewById(R.id.textTitle);
        textMessage = view.findViewById(R.id.textMessage);
        Button buttonOk = view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The text views exist by now because onCreateView runs before onActivityCreated.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        textTitle.setText(title);
        textMessage.setText(message);
        super.onActivityCreated(savedInstanceState);
    }

    // click callback
    @Override
    public void onClick(View v) {
        // Only the OK button is wired, so this is true for every click that reaches here.
        boolean result = (v.getId() == R.id.buttonOk);

        try {
            // A target fragment is optional: with none set, the dialog just closes. A target that
            // does not implement IDialogConfirmListener fails the cast.
            IDialogConfirmListener listener = (IDialogConfirmListener) getTargetFragment();
            if(listener != null)
            listener.onDialogConfirmClick(result);
        } catch (ClassCastException exc) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
        dismiss();
    }
}

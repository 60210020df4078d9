/*
 * A modal yes/no dialog. newInstance packs the title, message and both button labels into the
 * fragment arguments, and onCreateView inflates the layout and wires both buttons to this object.
 * onActivityCreated then copies the arguments into the views and takes the target fragment as the
 * listener. A click reports true for the YES button and false otherwise to that listener, then
 * dismisses the dialog.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

/*
    DialogConfirm is a Modal dialog that displays an informational message and
    has two buttons "YES" and "NO". It implements the callback
    interface to process the click responses.
 */

public class DialogConfirm extends AppCompatDialogFragment implements View.OnClickListener {
    /**
     * Set from the target fragment in onActivityCreated; onClick relies on that step having run
     * before any button can be pressed.
     */
    private IDialogConfirmListener callback_listener;
    private TextView textMessage, textTitle;
    private Button buttonNo, buttonOK;

    // Create the dialogue with its title and message
    static DialogConfirm newInstance(String title, String message) {
        DialogConfirm f = new DialogConfirm();

        // Supply <title> and <message> arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // Default labels for the two-argument form; onActivityCreated reads them back under the
        // same "deny" and "confirm" keys, so the keys in both factories must match.
        args.putString("deny", "NO");
        args.putString("confirm", "YES");
        f.setArguments(args);
        return f;
    }

    static DialogConfirm newInstance(String title, String message, String deny_string, String confirm_string) {
        DialogConfirm f = new DialogConfirm();

        // Supply <title>, <message> and button text arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("deny", deny_string);
        args.putString("confirm", confirm_string);
        f.setArguments(args);
        return f;
    }

    // inflate the layout and initialize all screen elements
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_confirm, container, false);
        textTitle = view.findViewById(R.id.textTitle);
        textMessage = view.findViewById(R.id.textMessage);
        buttonOK = view.findViewById(R.id.buttonYes);
        buttonOK.setOnClickListener(this);
        buttonNo = view.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(this);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String deny = getArguments().getString("deny");
        String confirm = getArguments().getString("confirm");

        textTitle.setText(title);
        textMessage.setText(message);
        buttonNo.setText(deny);
        buttonOK.setText(confirm);

        // The fragment the caller set as target receives the click result; the cast requires it to
        // implement IDialogConfirmListener.
        callback_listener = (IDialogConfirmListener)getTargetFragment();
        super.onActivityCreated(savedInstanceState);
    }

    // click callback
    @Override
    public void onClick(View v) {
        // Both buttons share this handler, so any view other than buttonYes, which here can only
        // be buttonNo, reports false.
        boolean result = (v.getId() == R.id.buttonYes);

        try {
            callback_listener.onDialogConfirmClick(result);
        } catch (ClassCastException exc) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
        // The listener is told first, so the result is delivered before the dialog closes.
        dismiss();
    }
}

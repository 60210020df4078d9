package com.rentavia.AX_DSP;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that notifies its listener even when the current item is selected again. Notifications
 * can be muted with SetListenState.
 */
public class NoDefaultSpinner extends AppCompatSpinner {
    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInternalListener();
        listenEnabled = true;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternalListener();
    }

    /**
     * Backup of the listener passed to {@link #setOnItemSelectedListener(android.widget.AdapterView.OnItemSelectedListener)}.
     */
    private  android.widget.AdapterView.OnItemSelectedListener listener;

    private boolean listenEnabled = true;

    // Backup variable to store the values provided to #onItemSelected(Adapterview, View, int, long)
    private android.widget.AdapterView<?> lastParent;
    private View lastView;
    private long lastId;

    public void SetListenState(boolean listenState){

        listenEnabled = listenState;
    }

    public boolean isListenEnabled(){

        return listenEnabled;
    }

    private void initInternalListener()
    {
        // Registered through super so the client listener, stored separately, never replaces this
        // wrapper.
        super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id)
            {

                // Selections are always recorded; while listening is disabled they are not
                // forwarded. onNothingSelected is forwarded regardless.
                lastParent = parent;
                lastView = view;
                lastId = id;
                if(listenEnabled) {
                    if (listener != null) {

                        listener.onItemSelected(parent, view, position, id);
                    }
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent)
            {
                if (listener != null)
                {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setSelection(int position)
    {
            // Spinner does not report a selection that leaves the position unchanged, so the last
            // recorded parent, view and id are re-sent instead, unless listening is disabled.
            // Before any recorded selection nothing is re-sent: the first layout reports it.
            int active_position = getSelectedItemPosition();
            if (position == active_position && listener != null && listenEnabled && lastView != null) {
                listener.onItemSelected(lastParent, lastView, position, lastId);
            } else {
                super.setSelection(position);
            }

    }

    @Override
    public void setOnItemSelectedListener(android.widget.AdapterView.OnItemSelectedListener listener)
    {
        // Kept here only and never passed to super.
        this.listener = listener;
    }

}

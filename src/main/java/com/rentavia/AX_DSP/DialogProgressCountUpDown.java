package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

// *****************************************************************************
// This dialog displays a Progress Bar with a count down timer.
//
public class DialogProgressCountUpDown extends AppCompatDialogFragment
{
    /**
     * Progress bar, TIME countdown text and inflated view; the values come from the "TITLE" and
     * "TIME" arguments.
     */
    private View my_view;
    private ProgressBar progress_bar;

    private long time = 0;

    private TextView textCountDown;
    private CountDownTimer timer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate layout
        my_view = inflater.inflate(R.layout.layout_progress_bar_countdown, container, false);

        TextView progress_title = my_view.findViewById(R.id.progress_title);

        // Arguments must be set before the dialog is shown; this reads "TITLE" and "TIME" from
        // them.
        progress_title.setText(getArguments().getString("TITLE"));

        textCountDown = my_view.findViewById(R.id.countdown_text);
        String time_str = getArguments().getString("TIME");
        // A non-numeric TIME throws NumberFormatException, and a missing one leaves time at 0, so
        // the timer finishes at once and only "---" appears.
        if (time_str != null)
            time = Long.valueOf(time_str);

        progress_bar = my_view.findViewById(R.id.progress_bar_countdown);
        progress_bar.setMax(100);
        final long start = time;
        final boolean count_up = "UP".equals(getArguments().getString("DIRECTION"));

        // Runs for time seconds with one tick per second; each tick shows time and then decrements
        // it, so TIME "5" starts at 5 and counts down (DIRECTION "UP": 0 up to 4) before onFinish
        // shows "---".
        timer = new CountDownTimer(time*1000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                textCountDown.setText(String.valueOf(count_up ? start - time : time));
                time--;
            }

            public void onFinish()
            {
                textCountDown.setText("---");
            }
        }.start();

        return my_view;
    }

    // A dialog dismissed before the time is up stops its count.
    @Override
    public void onDestroyView()
    {
        timer.cancel();
        super.onDestroyView();
    }
}

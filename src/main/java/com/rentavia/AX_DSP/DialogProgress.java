/*
 * Shows a dialog with a title and a progress bar. The title comes from the "TITLE" string
 * argument, so the arguments must be set before the view is created.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogProgress extends AppCompatDialogFragment
{
  private ProgressBar progress_bar;
  private View my_view;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    my_view = inflater.inflate(R.layout.layout_progress_bar, container, false);

    TextView title = my_view.findViewById(R.id.progress_title);
    title.setText(getArguments().getString("TITLE"));

    progress_bar = my_view.findViewById(R.id.progress_bar);
    // With a scale of 0 to 100, progress values read as percentages.
    progress_bar.setMax(100);

    return (my_view);
  }

}

/*
 * Presents a dialog for picking or typing a name under which to save a settings file, and lists
 * the existing .xml files in the device-type folder so one can be overwritten. onActivityCreated
 * builds the list adapter over files_names and fills it through PopulateFileList, whose count
 * chooses the title text. Pressing Save reports the name at once, or, when the name matches a
 * listed file, opens DialogConfirm with this dialog as target and waits for onDialogConfirmClick.
 * Results go to the target fragment's onActivityResult with a DIALOG_ACTION ordinal as the result
 * code and the file name carried as the Intent action string, so the caller must set a target
 * fragment before showing the dialog.
 */
package com.rentavia.AX_DSP;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogFileSave extends AppCompatDialogFragment implements
                         View.OnClickListener,
                         AdapterView.OnItemClickListener,
                         TextView.OnEditorActionListener,
                         TextWatcher,
                         IDialogConfirmListener
{
  /**
   * Name taken from the edit box when Save is pressed; it is kept so onDialogConfirmClick can
   * still send it after the overwrite question returns.
   */
  private String save_file_name = null;
  private ListAdapter save_list_adapter = null;
  private TextView title;
  private EditText file_name_input;
  private Button saveButton, saveCancelButton;
  private AbsListView  save_file_list;
  /**
   * Backing list for the SimpleAdapter. Each entry is a one-key map under "KEY_FILE_NAME" holding
   * a name without its .xml extension, so HashMap equality lets onClick test membership with a
   * freshly built map.
   */
  private List<Map<String, String>> files_names = new ArrayList<>();

  static DialogFileSave newInstance()
  {
    return new DialogFileSave();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.layout_file_save, container, false);

    title = view.findViewById(R.id.file_save_title);
    save_file_list = view.findViewById(R.id.save_file_list);

    file_name_input = view.findViewById(R.id.editFileName);
    file_name_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    file_name_input.setSingleLine(true);
    file_name_input.setOnEditorActionListener(this);
    file_name_input.addTextChangedListener(this);

    saveCancelButton =  view.findViewById(R.id.buttonSaveCancel);
    saveCancelButton.setOnClickListener(this);

    saveButton =  view.findViewById(R.id.buttonSave);
    saveButton.setEnabled(false);
    saveButton.setOnClickListener(this);

    return( view );
  }


  //*************************************************************************************************
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Define color of highlight of currently selected item in list
    ColorDrawable sage_green = new ColorDrawable(0xFF56B049);

    // Built here rather than in onCreateView because it needs the activity as its context; the
    // adapter reads files_names, so later additions appear once the adapter is set again.
    save_list_adapter = new SimpleAdapter( getActivity(),
                        files_names,
                        R.layout.layout_list_textview,
                        MainActivity.KEY_FILE_NAMES,
                        MainActivity.IDS);
    save_file_list.setAdapter(save_list_adapter);
    save_file_list.setSelector(sage_green);
    save_file_list.setOnItemClickListener(this);

    // Change the title text depending on whether there are existing files
    if (PopulateFileList() == 0)
      title.setText("Click on the File Name Box to create a new file");
    else
      title.setText("Click on a File Name to Overwrite it\nor on the File Name Box to create a new file");
    return;
  }


  //*************************************************************************************************
  public void onDialogConfirmClick(boolean i_overwrite)
  {
    // Only a true answer saves and closes; a false one leaves this dialog open so another name can
    // be chosen.
    if (i_overwrite == true)
    {
      Intent intent = new Intent(save_file_name);
      getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_SAVE.ordinal(), intent);
      dismiss();
    }

    return;
  }


  //*************************************************************************************************
  public void onItemClick(AdapterView<?> av, View view, int position, long rowid)
  {
    // Get the name of the file and update the edit text
    String file_name = ((Map<String, String>)save_list_adapter.getItem(position)).get("KEY_FILE_NAME");
    // Setting the text also fires onTextChanged, which enables Save as well.
    file_name_input.setText(file_name);
    saveButton.setEnabled(true);

    return;
  }


  //*************************************************************************************************
  public boolean onEditorAction(TextView view, int id, KeyEvent event)
  {
    // Pressing Done on the soft keyboard only enables Save; it does not save.
    if (id == EditorInfo.IME_ACTION_DONE)
      saveButton.setEnabled(true);

    return (false);	// Lets the KeyBoard close.
  }


  // DoNothing
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


  //*************************************************************************************************
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // Any edit to the name enables Save, including the one made by onItemClick.
    saveButton.setEnabled(true);
    return;
  }


  //*************************************************************************************************
  public void afterTextChanged(Editable s) {}


  //*************************************************************************************************
  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    Intent i;

    // Cancel hands back the activity's own Intent with the CANCEL code rather than one built from
    // the typed name.
    if (id == saveCancelButton.getId())
    {
      i = getActivity().getIntent();
      getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_CANCEL.ordinal(), i);
      dismiss();
    }

    if (id == saveButton.getId())
    {
      // The name is used exactly as typed, with no trimming and no .xml added.
      save_file_name = String.valueOf(file_name_input.getText());

      // Store the entered file name into a map for searching in the list
      Map<String, String> temp_map = new HashMap<>();
      temp_map.put("KEY_FILE_NAME", save_file_name);

      // If the file name is not in the list, save it, otherwise ask for overwrite confirmation
      if (files_names.contains(temp_map))
      {
        // The match is exact and case-sensitive, so typing "Test" when "test" is listed saves
        // directly without asking.
        DialogConfirm dialog = DialogConfirm.newInstance("Confirm File Overwrite",
                     "The file '" + save_file_name + "' already exists. Do you want to Overwrite it?");
        // Making this dialog the target lets DialogConfirm reach onDialogConfirmClick here.
        dialog.setTargetFragment(DialogFileSave.this, 0);
        dialog.show(getFragmentManager(), "confirm");
      }
      else
      {
        i = new Intent(save_file_name);
        getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_SAVE.ordinal(), i);
        dismiss();
      }
    }

    return;
  }


  // Adds the file name to the dialog's list view and refreshes the list to display
  //*************************************************************************************************
  private void AddFileName(String i_filename)
  {
    // Add the file name to the list
    if (i_filename != null)
    {
      Map<String, String> map = new HashMap<>();
      map.put("KEY_FILE_NAME", i_filename);
      files_names.add(map);
    }

    // Re-setting the adapter makes the list view redraw from files_names; this also runs when the
    // name is null and nothing was added.
    save_file_list.setAdapter(save_list_adapter);

    return;
  }


  //*************************************************************************************************
  private int PopulateFileList()
  {
    // Returns how many .xml files were found, or the count reached before an exception. It returns
    // 0 both for an empty folder and for a folder created during this call.
    String path;
    File fp;
    int i = 0;

    try
    {
      // Build the path to this AX-DSP's files on the SDcard based on the dsp_type
      AX_DSP_TYPE dsp_type = ((MainActivity)getActivity()).GetAxDspType();
      if (dsp_type == AX_DSP_TYPE.AX_DSP_440)
        path = "/AX_DSP_LC/";
      else
        path = "/AX_DSP_X/";

      fp = Environment.getExternalStorageDirectory();
      // From Android 11 (API 30) on, the folder is an app-specific directory from
      // getExternalFilesDir; on older versions it sits directly under the external storage root.
      File file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getActivity().getExternalFilesDir(path) : new File(fp.getAbsolutePath() + path);

      // Create the full directory structure to the AX-DSP's folder if it does not already exist
      boolean exists = file.isDirectory();
      // exists is captured before mkdirs, so a directory created here is not listed this time and
      // the method returns 0.
      if (!exists)
        if (!file.mkdirs())
          Log.i("PopulateFileList", "Directory not created");

      // If the path to the AX-DSP folder exists, find all of the .xml files
      // and store them in the Map List
      if (exists)
      {
        File[] files = file.listFiles();
        i = 0;

        for (File ff : files)
        {
          if ((ff.isFile()) && (ff.getName().endsWith(".xml")))
          {
            String temp = ff.getName();
            // lastIndexOf strips only the final extension, so "bass.boost.xml" becomes
            // "bass.boost". The suffix test is case-sensitive, so ".XML" files are skipped.
            int dotAt = temp.lastIndexOf(".");
            String file_name = temp.substring(0, dotAt);
            i++;
            AddFileName(file_name);
          }
        }

        // Resort the Map of files by file name
        Collections.sort(files_names, DialogFileRecall.fileComparator);
        // Set once more so the list shows the sorted order; AddFileName had already reset it for
        // each file.
        save_file_list.setAdapter(save_list_adapter);
      }
    }
    catch (Exception e)
    {
      // Errors are logged and swallowed, so the dialog still opens with whatever names were added
      // before the failure.
      Log.e("DialogFileSave", "Exception", e);
      e.printStackTrace();
    }

    return(i);
  }
}

package com.rentavia.AX_DSP;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
    DialogFileRecall is a Modal dialog that proved a list of all the configuration
    files that are stored in the storage directory for the active platform.  An item
    in the list is selected by clicking on the name.  This will dismiss the dialogue
    and then recall the configuration.
 */

public class DialogFileRecall extends AppCompatDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Orders rows by base name, ignoring case, so "alpha" sorts before "Beta".
     */
    public static Comparator<Map<String, String>> fileComparator = new Comparator<Map<String, String>>() {
        public int compare(Map<String, String> m1, Map<String, String> m2) {
            return m1.get("KEY_FILE_NAME").compareToIgnoreCase(m2.get("KEY_FILE_NAME"));
        }
    };
    boolean made_ax_dsp;
    private AbsListView recall_file_list;
    private Button recallCancelButton;
    private View my_view;
    private ListAdapter recall_list_adapter;
    private TextView title;
    private boolean is_directory;
    private MainActivity mainActivity;
    /**
     * The adapter is built on this same list. Adding a row and setting the adapter again refreshes
     * the view.
     */
    private List<Map<String, String>> files_names = new ArrayList<>();

    // Create the dialogue
    static DialogFileRecall newInstance() {
        return new DialogFileRecall();
    }

    // inflate the layout and initialize all screen elements
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        my_view = inflater.inflate(R.layout.layout_file_recall, container, false);
        title = my_view.findViewById(R.id.file_recall_title);
        recall_file_list = my_view.findViewById(R.id.recall_file_list);
        recallCancelButton = my_view.findViewById(R.id.buttonRecallCancel);
        recallCancelButton.setOnClickListener(this);
        return (my_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is attached while the list is still empty. PopulateFileList fills it
        // afterwards and attaches the adapter again.
        super.onActivityCreated(savedInstanceState);

        ColorDrawable sage_green = new ColorDrawable(0xFF56B049);   // selector highlight color
        recall_list_adapter = new SimpleAdapter(getActivity(), files_names, R.layout.layout_list_textview,
                MainActivity.KEY_FILE_NAMES, MainActivity.IDS);
        recall_file_list.setAdapter(recall_list_adapter);
        recall_file_list.setSelector(sage_green);
        recall_file_list.setOnItemClickListener(this);
        // The count is also zero when the directory had to be created or when scanning threw.
        int num = PopulateFileList();            // fill in file names
        if (num == 0) {
            title.setText("No Config Files Found");
        } else {
            title.setText("Click on a File to Recall it");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Each row is a map whose "KEY_FILE_NAME" entry holds the base name without ".xml".
        Map<String, Object> item = (Map<String, Object>) recall_list_adapter.getItem(position);
        String selected_file_name = (String) item.get("KEY_FILE_NAME");

        // The base file name travels as the Intent action, and the result code is the ordinal of
        // DIALOG_ACTION_RECALL.
        Intent intent = new Intent(selected_file_name);
        // A target fragment must be set before the dialog is shown. Both the recall and cancel
        // paths call it directly.
        getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_RECALL.ordinal(), intent);
        dismiss();
    }

    // click callback for "cancel button"
    @Override
    public void onClick(View v) {
        if (v.getId() == recallCancelButton.getId()) {
            // Cancel carries the activity's own intent, with no file name.
            getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_CANCEL.ordinal(), getActivity().getIntent());
            dismiss();
        }
    }

    /**
     * Null names are skipped. The adapter is set again on every call so the list redraws.
     */
    private void AddFileName(String fname) {
        if (fname != null) {
            Map<String, String> item = new HashMap<String, String>();   // add to the file name table
            item.put("KEY_FILE_NAME", fname);
            files_names.add(item);
        }
        recall_file_list.setAdapter(recall_list_adapter);
    }

    // Go through the directory and make a list of all the .XML files
    private int PopulateFileList() {
        int file_count = 0;

        try {
            String file_name;
            String default_dir;
            mainActivity = (MainActivity) getActivity();
            // The 440 model stores its files under /AX_DSP_LC/, and every other model under
            // /AX_DSP_X/.
            if(mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                default_dir =  "/AX_DSP_LC/";
            else
                default_dir =  "/AX_DSP_X/";

            // Get a handle to the directory for storing configuration files
            File pathname = null;

            // From Android 11 (API 30) the app's own external files directory is used. That call
            // returns null when shared storage is unavailable, and the resulting exception is
            // caught below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {    // Android 11 changes
                String user_path = mainActivity.getExternalFilesDir(default_dir).getAbsolutePath();
                pathname = new File(user_path);
            } else {        // pre Android 11 systems
                File root = Environment.getExternalStorageDirectory();  // get top of directory
                pathname = new File(root.getAbsolutePath() + default_dir);
            }

            // A newly created directory holds no files, so the scan is skipped and the count stays
            // 0.
            if (!pathname.isDirectory()) {                  // no directory yet, so create it
                if (!pathname.mkdirs()) {
                    Log.i("PopulateFileList", "Directory not created");
                }
            } else {
                // listFiles returns null on an I/O error. The loop then throws, which is caught
                // below, and the count so far is returned.
                File[] files = pathname.listFiles();        // get all the files in the directory
                for (File file : files) {
                    if (file.isFile()) {
                        file_name = file.getName();
                        // The suffix match is case-sensitive, so "CONFIG.XML" is not listed.
                        if (file_name.endsWith(".xml")) { // only show .xml files
                            file_count++;
                            // For "road.xml" the dot is at index 4, leaving the base name "road".
                            int i = file_name.lastIndexOf(".");         // get base file name
                            file_name = file_name.substring(0, i);
                            AddFileName(file_name);                     // fill in the list
                        }
                    }
                }
                // The list is sorted once, after every name has been added.
                Collections.sort(files_names, fileComparator);
                recall_file_list.setAdapter(recall_list_adapter);
            }
        } catch (Exception e) {
            Log.e("DialogFileRecall", "Exception", e);
            e.printStackTrace();
        }
        return file_count;              // number of valid .XML files found
    }
}

/*
 * Keeps a vehicle-types XML file in the app's private files directory up to date. On construction,
 * a background thread first seeds the file from the bundled asset if it is absent. It then has
 * FtpHandler download a fresh copy into a separate file, polls until the download stops waiting,
 * and on success copies it over the local file. Each path writes a label and timestamp to the
 * activity's private preferences, which GetVehicleFileDateTime reads back, and GetInputStream
 * opens the local file for readers.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VehicleTypeFile {
    public Integer loop_count;
    MainActivity mainActivity;

    private String DownloadFileName = "download_vehicle_types.xml";
    private String VehicleFileName = "vehicle_types.xml";
    private File xmlFile;
    private boolean waitingForAWS, newAwsFile;
    private IPostExecuteInterface doneCallbackFunction;
    private SharedPreferences VehicleVersionFile = null;
    private String VehicleVersion;
    private String VehicleFileUpdateDateTime = "";

    volatile boolean remote_file_updated;
    FtpHandler ftp_handler;

    /**
     * Passes a null callback, so DoneUpdating only logs.
     */
    VehicleTypeFile(MainActivity activity, boolean check_for_new_file) {
        this(activity, check_for_new_file, null);
    }

    VehicleTypeFile(MainActivity activity, boolean check_for_new_file, IPostExecuteInterface callback) {
        xmlFile = null;
        waitingForAWS = false;
        newAwsFile = false;
        loop_count = 0;
        doneCallbackFunction = callback;
        mainActivity = activity;

        // Set on the caller's thread so GetInputStream has a path before the worker thread runs;
        // the worker assigns the same path again.
        xmlFile = new File(mainActivity.getFilesDir(), VehicleFileName);

        new Thread(new Runnable() {
            public void run() {
                try {
                    xmlFile = new File(mainActivity.getFilesDir(), VehicleFileName);
                    // Seeding happens only when no local copy exists, and it records the default
                    // "UpdateTime" that a later successful download replaces.
                    if (xmlFile.exists() == false) {
                        CopyAssetFile();
                        SetVehicleFileBuildDateTime();
                    }

                    ftp_handler = new FtpHandler(mainActivity);
                    // The download goes to a different name, so a failed or partial transfer never
                    // touches the file that GetInputStream opens.
                    ftp_handler.DownloadFileInBackground(VehicleFileName, DownloadFileName);

                    // Polls roughly every millisecond until the status leaves WAITING; every
                    // status other than SUCCESS is reported as a missing connection.
                    while (true) {
                        FtpHandler.REMOTE_DOWNLOAD_STATUS download_status = ftp_handler.GetRemoteDownloadStatus();
                        Thread.sleep(1);
                        if (download_status != FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING) {
                            if (download_status == FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_SUCCESS) {
                                CopyFile(DownloadFileName, VehicleFileName);
                                SetVehicleFileDateTime();
                            }
                            else {
                                mainActivity.DisplayAlert("No Internet Connection", "Connect to the Internet to enable download of the latest Vehicle List");
                            }
                            break;
                        }
                    }
                    // Reached after both success and failure, but skipped if anything in the try
                    // block throws.
                    mainActivity.ProgressBarDismiss();
                } catch (Exception e) {
                    Log.e("ftp_handler error ", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The worker thread does not call this; whoever owns the instance must call it to fire the
     * optional callback.
     */
    public void DoneUpdating()
    {
        if(doneCallbackFunction != null) {
            doneCallbackFunction.onPostExecute();
        }
        Log.i("----->", "Done Updating Vehicle Type File");
    }

    /**
     * Replaces the xmlFile field with the target path, so GetInputStream reads the copy.
     */
    void CopyAssetFile() {
        InputStream in;
        OutputStream out;

        try {
            in = mainActivity.getAssets().open(VehicleFileName);
            xmlFile = new File(mainActivity.getFilesDir(), VehicleFileName);
            xmlFile.createNewFile();
            out = new FileOutputStream(xmlFile);

            // The copy is a single buffer sized from available() and filled by one read call.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            out.write(buffer);

            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both names resolve inside the files directory; the local xmlFile shadows the field, so the
     * field keeps pointing at the vehicle-types file.
     */
    void CopyFile(String in_filename, String out_filename) {
        InputStream in = null;
        OutputStream out = null;

        try {
            File xmlFile = new File(mainActivity.getFilesDir(), in_filename);
            in = new FileInputStream(xmlFile);
            xmlFile = new File(mainActivity.getFilesDir(), out_filename);
            xmlFile.createNewFile();
            out = new FileOutputStream(xmlFile);

            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            out.write(buffer);

            in.close();
            out.close();
        } catch (IOException e) {
            // Streams are closed here only when the copy failed part way; the success path closes
            // them above.
            e.printStackTrace();
            try {
                if(in != null)
                    in.close();
                if(out != null)
                    out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null if the file cannot be opened; the caller owns and must close the returned
     * stream.
     */
    InputStream GetInputStream() {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(xmlFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }

    /**
     * Reads the same activity-private store the two setters write, and returns "Unknown" if
     * neither has run yet.
     */
    public String GetVehicleFileDateTime() {
        VehicleVersionFile = mainActivity.getPreferences(Context.MODE_PRIVATE);
        VehicleFileUpdateDateTime = VehicleVersionFile.getString("UpdateTime", "Unknown");
        return VehicleFileUpdateDateTime;
    }

    /**
     * Records the current local time in a 24-hour "MM/dd/yyyy, HH:mm" form with a " (Downloaded)"
     * suffix.
     */
    private void SetVehicleFileDateTime()
    {
        long timestamp = System.currentTimeMillis();
        Date updateDate = new Date(timestamp);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, HH:mm");
        VehicleFileUpdateDateTime = sdf.format(updateDate);

        VehicleVersionFile = mainActivity.getPreferences(Context.MODE_PRIVATE);
        VehicleVersion = "Local File";

        SharedPreferences.Editor editor = VehicleVersionFile.edit();
        editor.putString("VehicleTypeVersion", VehicleVersion);
        editor.putString("UpdateTime", VehicleFileUpdateDateTime + " (Downloaded)");
        // apply() persists in the background, but the in-memory preferences update at once, so an
        // immediate GetVehicleFileDateTime sees the new value.
        editor.apply();
    }

    /**
     * Uses a fixed epoch-millisecond constant rather than the clock and stores Date.toString()
     * with " (Default)". As a result, "UpdateTime" has a different format here than after a
     * download.
     */
    private void SetVehicleFileBuildDateTime()
    {
        try
        {
            long timestamp = 1651766111235L;
            Date buildDate = new Date(timestamp);
            Log.i("MyProgram", "This .apk was built on " + buildDate.toString());

            VehicleVersionFile = mainActivity.getPreferences(Context.MODE_PRIVATE);
            VehicleVersion = "Local File";

            SharedPreferences.Editor editor = VehicleVersionFile.edit();
            editor.putString("VehicleTypeVersion", VehicleVersion);
            editor.putString("UpdateTime", buildDate.toString() + " (Default)");
            editor.apply();
        }
        catch(Exception e)
        {
            Log.e("VehicleTypeFile", "SetVehicleFileBuildDateTime: " + e.getMessage());
        }
    }
}

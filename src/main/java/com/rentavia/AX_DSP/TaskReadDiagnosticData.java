/*
 * Sends a single diagnostics request on a background thread, waits for the reply and then, unless
 * cancelled, calls the stored callback. The no-argument onPostExecute is an overload, not
 * AsyncTask's onPostExecute(Void), so the callback runs on the worker thread, not the UI thread.
 */
package com.rentavia.AX_DSP;

import android.os.AsyncTask;
import android.util.Log;

public class TaskReadDiagnosticData extends AsyncTask<Void, Integer, Void>
{
    private IPostExecuteInterface post_activity;
    private DspService dspService;

    TaskReadDiagnosticData(IPostExecuteInterface activity, DspService dspService)
    {
        post_activity = activity;
        this.dspService = dspService;
    }


    @Override
    protected Void doInBackground(Void ...params)
    {
        Thread.currentThread().setName("TaskReadDiagnosticData");
        DspCommand command;
        Log.d("TaskReadDiagnosticData", "Sending Data");

        if(dspService != null) {

            command = new DspCommand();
            command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS);
            dspService.GetDspData(command);

            // The wait's result is ignored, so the callback also runs after a timeout.
            dspService.WaitForData();
            if(!isCancelled()) {
                onPostExecute();
            }
            // TODO: catch errors?
        }
        return null;
    }



    /**
     * Called from doInBackground, so the callback must not touch views without posting to the UI
     * thread.
     */
    void onPostExecute() {
        Log.i("TaskReadDiagnosticData", "onPostExecute");
        if(post_activity != null && !isCancelled()) {
            post_activity.onPostExecute();
        }
    }
}

/*
 * Sends one DspCommand on a background thread and then calls whichever callback its constructor
 * received. That is onPostExecute for IPostExecuteInterface, or onPostExecuteArg with the stored
 * string for IPostExecuteInterfaceArg. A positive time_out is passed to SendDspCommand as the ack
 * time; otherwise the overload without a time is used. The callback runs on the worker thread,
 * since this onPostExecute is a no-argument overload.
 */
package com.rentavia.AX_DSP;

import android.os.AsyncTask;
import android.util.Log;

public class TaskSendCommand extends AsyncTask<Void, Integer, Void>
{
    private IPostExecuteInterface post_activity = null;
    private IPostExecuteInterfaceArg post_activity_arg = null;
    /**
     * Passed back unchanged to onPostExecuteArg.
     */
    String arg = null;
    /**
     * -1 by default. Any value of 0 or less makes doInBackground use SendDspCommand without a
     * time.
     */
    private int max_ack_time = -1;
    private DspCommand command_to_send;
    DspService dsp_service;

    TaskSendCommand(DspService service, IPostExecuteInterface activity, DspCommand command)
    {
        dsp_service = service;
        post_activity = activity;
        command_to_send = command;
    }

    TaskSendCommand(DspService service, IPostExecuteInterfaceArg activity, DspCommand command, String _arg)
    {
        dsp_service = service;
        post_activity_arg = activity;
        command_to_send = command;
        arg = _arg;
    }

    TaskSendCommand(DspService service, IPostExecuteInterface activity, DspCommand command, int time_out)
    {
        this(service, activity, command);
        max_ack_time = time_out;
    }

    TaskSendCommand(DspService service, IPostExecuteInterfaceArg activity, DspCommand command, String _arg, int time_out)
    {
        this(service, activity, command, _arg);
        max_ack_time = time_out;
    }

    @Override
    protected Void doInBackground(Void ...params)
    {
        Thread.currentThread().setName("SendCommandTask");

        Log.i("SendCommandTask", "Sending Command");
        // For example, a time_out of 500 calls SendDspCommand(command, 500), while a time_out of 0
        // falls back to SendDspCommand(command).
        if(max_ack_time > 0) {
            dsp_service.SendDspCommand(command_to_send, max_ack_time);
        }
        else {
            dsp_service.SendDspCommand(command_to_send);
        }

        onPostExecute();
        return null;
    }



    /**
     * Each constructor sets only one of the two callback fields, so at most one callback fires. It
     * fires on the worker thread and whatever the send returned.
     */
    void onPostExecute() {
        Log.i("SendCommandTask", "Done Sending Command");
        if(post_activity != null)
            post_activity.onPostExecute();
        if(post_activity_arg != null)
            post_activity_arg.onPostExecuteArg(arg);
    }


}

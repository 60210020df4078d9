/*
 * Writes the activity's settings to the DSP on a background thread through each fragment's Send
 * methods, pausing CAN with SetCANPause(0x7F) before groups of sends. Unless SendEqOnly(true) was
 * called, it sends vehicle type, EQ type, levels, delays, amp data, then crossovers and outputs
 * per channel. Then the EQ is flattened, graphic or parametric EQ data goes to every channel or to
 * the one set by SendEqChannel(int), and channel gains follow. CAN is resumed with 0x00 at the
 * end. Completion goes through a no-argument onPostExecute that runs on the worker thread and
 * reports a comm error when this_send_time ends negative.
 */
package com.rentavia.AX_DSP;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

/**
 * Pushes settings to the DSP. Each step returns its ack wait's result (10 per ack, 0 without a
 * service or link, -1 on timeout), or a sum of those, into this_send_time. A negative result skips
 * the later guarded steps; send_time sums the successful results.
 */
public class TaskSendData extends AsyncTask<Void, Integer, Void>
{
    private IPostExecuteInterface post_activity;

    /**
     * Set by SendEqOnly. When true, every step before the EQ flatten is skipped.
     */
    private boolean send_eq_data_only = false;
    private AUDIO_CHANNEL send_eq_channels = AUDIO_CHANNEL.ALL;
    /**
     * Chosen by whichever SendEqChannel overload ran last. True sends EQ for eq_channel only;
     * false sends all channels.
     */
    private boolean eq_channel_based = false;
    private int eq_channel;

    /**
     * Reset to 0 at the start of each run.
     */
    private int send_time = 0;
    /**
     * Read by onPostExecute after the run to decide whether to report a comm error.
     */
    int this_send_time = 0;

    private int number_channels = 10;
    private int numberEqBands = 31;
    private long start_time;

    private MainActivity main_activity;

    /**
     * Channel and band counts are taken once here, so they fix the loop sizes for this task.
     */
    TaskSendData(MainActivity activity)
    {
        super();

        main_activity = activity;
        number_channels = main_activity.GetNumberSupportedChannels();
        numberEqBands = main_activity.GetNumberEqBands();
    }


    /**
     * Replaces both the activity used for all sends and the completion callback.
     */
    public void SetMainActivity(MainActivity activity, IPostExecuteInterface post_activityIn) {
        main_activity = activity;
        post_activity = post_activityIn;
    }

    public void SetPostCallBeck(IPostExecuteInterface post_activityIn) {
        post_activity = post_activityIn;
    }


    public void SendEqOnly(boolean eq_only)
    {
        send_eq_data_only = eq_only;
    }

    public void SendEqChannel(AUDIO_CHANNEL channel)
    {
        send_eq_channels = channel;
        eq_channel_based = false;
    }

	public void SendEqChannel(int channel)
    {
        eq_channel = channel;
        eq_channel_based = true;
    }

    @Override
    protected Void doInBackground(Void ...params)
    {
        Thread.currentThread().setName("SendDataTask");

        send_time =0;
        try {
            start_time = SystemClock.uptimeMillis();

            // 0x7F pauses CAN and 0x00 resumes it. The final resume at the end runs after a
            // timeout too, and after an exception from the catch below.
            if ((this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x7F)) < 0)
                Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");

            int channel;

            if (!send_eq_data_only) {
                // Each guarded step first adds the previous result into send_time and then
                // overwrites this_send_time. For example, if the pause returns 10 and the vehicle
                // type returns 10, send_time is 20 when the EQ type step runs.
                if (this_send_time >= 0) {

                    send_time += this_send_time;
                    if ((this_send_time = main_activity.mConfigurationFragment.SendVehicleType()) < 0)
                        Log.i("TaskSendData", "Send Vehicle Type - TIMEOUT");
                }

                if (this_send_time >= 0) {
                    send_time += this_send_time;
                    if ((this_send_time = main_activity.SendEqType()) < 0) {
                        Log.i("TaskSendData", "Send EqType - TIMEOUT");
                    }
                }


                if (this_send_time >= 0) {
                    Log.i("TaskSendData", "Send Levels");

                    send_time += this_send_time;
                    if((this_send_time = main_activity.mLevelsFragment.SendData()) < 0) {
                        Log.i("TaskSendData", "Send Levels - TIMEOUT");
                    }
                }

                if (this_send_time >= 0) {
                    send_time += this_send_time;
                    if((this_send_time = main_activity.mDelayAdjust_X_Fragment.SendData()) < 0) {
                        Log.i("TaskSendData", "Send Delays - TIMEOUT");
                    }
                }

                if (this_send_time >= 0) {
                    //Amps
                    send_time += this_send_time;
                    if ((this_send_time = main_activity.mLevelsFragment.SendAmpData()) < 0) {
                        Log.i("TaskSendData", "Send Amp Data - TIMEOUT");
                    }
                }


                // Crossovers
                for (channel = 0; channel < number_channels; channel++) {
                    // After one crossover fails, the remaining channels add nothing and send
                    // nothing.
                    if (this_send_time >= 0) {
                        send_time += this_send_time;

                        if ((this_send_time = main_activity.mCrossover_X_Fragment.SendData(channel)) < 0) {
                            Log.i("TaskSendData", "Send Crossover CH:" + channel + " - TIMEOUT");
                        }
                    }
                }

                // Outputs
                if (this_send_time >= 0 && (this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x7F)) < 0)
                    Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");

                for (channel = 0; channel < number_channels; channel++) {
                    if (this_send_time >= 0) {
                        send_time += this_send_time;

                        if ((this_send_time = main_activity.mOutputs_X_Fragment.SendInputData(channel)) < 0) {
                            Log.i("TaskSendData", "Send Outputs CH:" + channel + " - TIMEOUT");
                        }
                    }
                }
            }


            Log.i("%%%%%", "Flattening EQ Fitlers");

            // Flatten
            if (this_send_time >= 0) {
                // Flatten must be done with CAN estopped
                this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x7F);

                // One channel uses DspFlattenEq(eq_channel, 0); all channels use DspFlattenEq(0,
                // 0xFFFF).
                if(eq_channel_based) {
                    main_activity.DspFlattenEq(eq_channel, 0);
                }
                else {
                    main_activity.DspFlattenEq(0, 0xFFFF);
                }
                // Go ahead and run CAN again
                this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x00);
            }

            // The branch follows the activity's current EQ type; each branch still checks
            // this_send_time before sending.
            if(main_activity.GetEqType() == EQ_TYPE.EQ_GRAPHIC)
            {
                Log.i("%%%%%", "SENDING Graphic Data");

                if (this_send_time >= 0)
                {
                    if (!eq_channel_based)
                    {
                        // CAN was resumed after the flatten, so the all-channel send pauses it
                        // again.
                        if ((this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x7F)) < 0)
                            Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");


                        AX_DSP_TYPE ax_dsp_type = main_activity.GetAxDspType();

                        for (channel = 0; channel < number_channels; channel++)
                        {
                            if (this_send_time >= 0)
                            {
                                send_time += this_send_time;
                                // 100 ms per channel, so 10 channels add at least one second.
                                Thread.sleep(100);
                                // AX_DSP_440 uses the LC equalizer fragment, as does the
                                // single-channel branch below.
                                if(ax_dsp_type == AX_DSP_TYPE.AX_DSP_440)
                                    this_send_time = main_activity.mEqualizer_LC_Fragment.SendData(channel);
                                else
                                    this_send_time = main_activity.mEqualizer_X_Fragment.SendData(channel);

                                if (this_send_time < 0)
                                    Log.i("TaskSendData", "Send EQ CH:" + channel + " - TIMEOUT");
                            }
                        }
                    }
                    else
                    {
                        // The single-channel path does not pause CAN again, so it sends with CAN
                        // running after the resume above.
                        send_time += this_send_time;
                        if(main_activity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                            this_send_time = main_activity.mEqualizer_LC_Fragment.SendData(eq_channel);
                        else
                            this_send_time = main_activity.mEqualizer_X_Fragment.SendData(eq_channel);

                        if (this_send_time < 0)
                            Log.i("TaskSendData", "Send EQ CH:" + eq_channel + " - TIMEOUT");
                    }
                }
            }
            else
            {
                if(this_send_time >= 0)
                {
                    Log.i("%%%%%", "SENDING Parametric Data");
                    if(!eq_channel_based) {
                        if ((this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x7F)) < 0)
                            Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");

                        for (channel = 0; channel < number_channels; channel++) {
                            if (this_send_time >= 0) {
                                send_time += this_send_time;
                                Thread.sleep(100);
                                this_send_time = main_activity.mParametric_EQ_Fragment.SendData(channel);
                                if (this_send_time < 0)
                                    Log.i("TaskSendData", "Send EQ CH:" + channel + " - TIMEOUT");
                            }
                        }
                    }

                    else {
                        send_time += this_send_time;
                        if ((this_send_time = main_activity.mParametric_EQ_Fragment.SendData(eq_channel)) < 0)
                            Log.i("TaskSendData", "Send EQ CH:" + eq_channel + " - TIMEOUT");
                    }
                }
            }


            // Gains go out only if the last EQ step succeeded. Their results are not read.
            if (this_send_time >= 0)
            {
                for(channel = 0; channel < number_channels; channel++)
                {
                    main_activity.SendDspChannelGain(channel);
                    Log.i("TaskSendData", "SendDspChannelGain: " + channel + "  Gain: " + main_activity.GetGain(channel));
                }
            }

            // Always turn off pause link when done!
            if ((this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0x00)) < 0)
                Log.i("TaskSendData", "Set CAN Pause = FALSE - TIMEOUT");

        }
        catch(Exception e) {
            // An interrupted sleep or any runtime exception lands here, and this_send_time keeps
            // its last value.
            Log.e("TaskSendData", "Error: " + e.getMessage());
            main_activity.mConfigurationFragment.SetCANPause((byte) 0x00);
        }
        onPostExecute();

        return null;
    }

    /**
     * On the normal path this_send_time holds the final resume result here, so earlier timeouts
     * trigger the error only if that resume also fails.
     */
    void onPostExecute()
    {
        if(this_send_time < 0) {
            // The error text carries the sequence number read from a newly created DspEqFilter.
            int id = (new DspEqFilter()).GetSequenceNumber();
            main_activity.CommErrorReceived("EQ ID: " + id);
        }
        // start_time is set at the start of doInBackground, so the total time includes the sleeps
        // and every wait.
        Log.i(">>>>>>> SendDataTask", "Done Sending Data. Send Time = " + Integer.toString(send_time) + "ms; Total Time = " + Long.toString(SystemClock.uptimeMillis() - start_time) + "ms");
        if(post_activity != null) {
            post_activity.onPostExecute();
        }
    }
}

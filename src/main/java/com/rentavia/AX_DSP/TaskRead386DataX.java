/*
 * Reads the connected DSP's settings on a background thread as a fixed chain of requests. Each
 * request goes out through dsp_service and is followed by WaitForData, whose result lands in
 * send_time; once a wait returns a negative value, every later request is skipped. The constructor
 * takes the channel and EQ band counts from MainActivity, marks it as reading and shows the
 * progress bar. onPostExecute on the UI thread undoes both and broadcasts
 * "ACTION_DSP_DATA_READ_COMPLETE" locally through my_context. The caller must set dsp_service and
 * my_context before execute(); with dsp_service null no request is sent, but the completion
 * broadcast still goes out.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TaskRead386DataX extends AsyncTask<String, Integer, String>
{
    /**
     * Set by the caller before execute(); null skips the whole read in doInBackground.
     */
    public DspService dsp_service = null;
	/**
	 * Needed by LocalBroadcastManager in onPostExecute, so it must be non-null by then.
	 */
	public Context my_context = null;
    /**
     * Milliseconds to sleep before the first request is sent.
     */
    private final int SERVICE_DELAY_TIME = 1000;

    /**
     * When true, the device info, dirty flag, vehicle, volume, crossover, input, clipping, amp,
     * delay and EQ gain requests are skipped, leaving only the EQ type and EQ band or filter
     * reads.
     */
    private boolean read_eq_data_only = false;

    /**
     * Holds the latest WaitForData result. A negative value gates every later step and makes
     * onPostExecute log a timeout.
     */
    private int send_time = 0;
    /**
     * These defaults are replaced by the activity's counts in the constructor.
     */
    private int number_channels = 10;
    private int numberEqBands = 31;

    MainActivity main_activity = null;

    /**
     * Takes the channel and band counts once, so later changes in the activity do not resize the
     * loops of this run.
     */
    TaskRead386DataX(MainActivity activity)
    {
        main_activity = activity;
        number_channels = main_activity.GetNumberSupportedChannels();
        numberEqBands = main_activity.GetNumberEqBands();

        main_activity.SetIsReading(true);

        activity.ProgressBarDisplay("Downloading...");
    }

    /**
     * Sets up the task exactly as the one-argument constructor does.
     */
    TaskRead386DataX(MainActivity activity, IPostExecuteInterface post_activity)
    {
        this(activity);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String ...params)
    {
        Thread.currentThread().setName("TaskRead386DataX");
        // Stays EQ_GRAPHIC unless the EQ type step runs, so a failed earlier wait leads to the
        // graphic path, which is also gated by send_time.
        EQ_TYPE eq_type = EQ_TYPE.EQ_GRAPHIC;

        if(dsp_service != null) {

            try {
                // A single command object is reused. Each step sets its command, and for channel
                // steps its data, before GetDspData.
                DspCommand read_command = new DspCommand();

                Thread.sleep(SERVICE_DELAY_TIME);

                Log.i("DoInBackGround", "Get Device info");

                // The six generic access reads run in a fixed order, each only after the previous
                // wait succeeded.
                if(!read_eq_data_only) {

                    dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_MANUF_NAME_UUID);
                    send_time = dsp_service.WaitForData();
                    if(send_time >= 0) {
                        dsp_service.GetGenericAccessCharacteristic(DspService.BLUE_NRG_HARDWARE_VERSION_UUID);
                        send_time = dsp_service.WaitForData();
                    }
                    if(send_time >= 0) {
                        dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_NAME_UUID);
                        send_time = dsp_service.WaitForData();
                    }
                    if(send_time >= 0) {
                        dsp_service.GetGenericAccessCharacteristic(DspService.BLUE_NRG_FIRMWARE_VERSION_UUID);
                        send_time = dsp_service.WaitForData();
                    }
                    if(send_time >= 0) {
                        dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_SOFTWARE_VERSION_UUID);
                        send_time = dsp_service.WaitForData();
                    }
                    if(send_time >= 0) {
                        dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_SERIAL_NUMBER_UUID);
                        send_time = dsp_service.WaitForData();
                    }

                    if(send_time >= 0) {
                        // From here the same DspCommand carries each DSP query in turn, still
                        // chained on send_time.
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_DIRTY_FLAG);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                    }

                    if(send_time >= 0) {

                        Log.i("DoInBackGround", "GET VEHICLE TYPE");

                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_VEHICLE_TYPE);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                    }

                    if(send_time >= 0) {

                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_CHIME_VOLUME);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();

                    }

                    if(send_time >= 0) {
                        Log.i("DoInBackGround", "GET TURN TICK VOLUME");
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_TURN_TICK_VOLUME);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                        // Is it supported???
                        Thread.sleep(100);
                        // After a 100 ms pause, MainActivity's unknown-command flag decides
                        // whether turn tick volume is marked as supported. This check runs even
                        // when that wait failed.
                        if(main_activity.GetCommandWasUnknown()) {
                            Log.i("DoInBackGround", "TICK VOLUME NOT SUPPORTED");
                            main_activity.SetTurnTickVolumeSupported(false);
                        }
                        else {
                            main_activity.SetTurnTickVolumeSupported(true);
                        }
                    }

                    int channel;
                    // Sends one crossover request per channel, with the channel index as a single
                    // data byte. With 10 channels that is 10 requests; after a failure the loop
                    // keeps counting but sends nothing.
                    for (channel = 0; channel < number_channels; channel++)
                    {
                        if (send_time >= 0)
                        {
                            byte[] data = new byte[1];
                            data[0] = (byte) channel;
                            read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_CROSSOVER_DATA);
                            read_command.SetData(data, 1);
                            dsp_service.GetDspData(read_command);
                            send_time = dsp_service.WaitForData();
                        }
                    }

                    for (channel = 0; channel < number_channels; channel++)
                    {
                        if (send_time >= 0)
                        {

                            read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_INPUT_CONFIG);
                            // Uses the int overload of SetData for the channel instead of a byte
                            // array.
                            read_command.SetData(channel);
                            dsp_service.GetDspData(read_command);
                            send_time = dsp_service.WaitForData();
                        }
                    }

                    if (send_time >= 0)
                    {
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_CLIPPING_LEVEL);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                    }

                    if (send_time >= 0)
                    {
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_AMP_TURN_ON);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                    }

                    if (send_time >= 0)
                    {
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_SPEAKER_DELAY);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                    }

                    if (send_time >= 0)
                    {
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_GAIN);
                        dsp_service.GetDspData(read_command);
                        send_time = dsp_service.WaitForData();
                    }
                }

                // Assume Standard Graphic EQ
                main_activity.SetSupportsParametric(false);
                // Preset to graphic so the activity has a defined type if the EQ type query below
                // is skipped or answers nothing.
                main_activity.SetEqType(EQ_TYPE.EQ_GRAPHIC);

                {
                    // This step runs even when read_eq_data_only is set, because the EQ reads
                    // below depend on its answer.
                    if(send_time >= 0)
                    {
                        Log.i("%%%%---->", "GET EQ TYPE");
                        read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE);
                        dsp_service.GetDspData(read_command);
                        Log.i("%%%%---->", "WAIT FOR DATA");
                        send_time = dsp_service.WaitForData();
                        Log.i("%%%%---->", "send_time = " + send_time);

                        Log.i("%%%%---->", "GET EQ TYPE");
                        Thread.sleep(100);
                        // We need to know!!!!
                        eq_type = main_activity.GetEqType();
                        // Every type other than EQ_GRAPHIC selects the parametric bandpass filter
                        // type, which is set statically on DspEqFilter.
                        if (eq_type == EQ_TYPE.EQ_GRAPHIC) {
                            DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC);
                            Log.i("%%%%---->", "EQ TYPE = GRAPHIC ");
                        }
                        else {
                            DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS);
                            Log.i("%%%%---->", "EQ TYPE = PARA ");
                        }

                    }
                }

                if (send_time >= 0)
                {
                    int channel;

                    // Only EQ_PARAMETRIC takes the per-filter path; every other type reads graphic
                    // bands below.
                    if (eq_type == EQ_TYPE.EQ_PARAMETRIC)
                    {
                        for (channel = 0; channel < number_channels; channel++)
                        {
                            // The request is channel, filter number and 0, because the third byte
                            // is never set in this branch.
                            byte[] send_data = new byte[3];

                            // send_time is checked before each filter, so a timeout stops the read
                            // there.
                            if (send_time >= 0)
                            {
                                int fil_num;
                                // Issues number_channels × NUMBER_PARA_FILTERS requests at most,
                                // and leaves this loop as soon as a wait fails.
                                for(fil_num=0; fil_num < FragmentParametricEQSettings.NUMBER_PARA_FILTERS && send_time >= 0; fil_num++)
                                {
                                    read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_PARA_VALUES);
                                    send_data[0] = (byte) channel;
                                    send_data[1] = (byte) fil_num;

                                    read_command.SetData(send_data, 3);
                                    dsp_service.GetDspData(read_command);
                                    send_time = dsp_service.WaitForData();

                                    Log.i("DoInBackGround", "GET Para Data - Channel " + Integer.toString(channel) + " Filter #: " + fil_num);
                                }
                            }

                        }
                    }
                    else
                    {
                        for (channel = 0; channel < number_channels; channel++)
                        {
                            byte[] send_data = new byte[3];

                            if (send_time >= 0)
                            {
                                read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_BOOST);
                                send_data[0] = (byte) channel;
                                send_data[1] = 0;
                                // The first request starts at band 0, with the count capped at 16.
                                // For example, 31 bands ask for 16 and 10 bands ask for 10.
                                send_data[2] = numberEqBands > 16 ? 16 : (byte)numberEqBands;

                                // Get 16 Bands
                                read_command.SetData(send_data, 3);
                                dsp_service.GetDspData(read_command);
                                send_time = dsp_service.WaitForData();

                                Log.i("DoInBackGround", "GET EQ Channel " + Integer.toString(channel) + " Bands 0-15");
                            }

                            // Second pass
                            if (send_time >= 0 && numberEqBands > 16)
                            {
                                read_command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_BOOST);
                                send_data[0] = (byte) channel;
                                // Starts at band 16 with a fixed count of 15. With 31 bands this
                                // covers bands 16 to 30.
                                send_data[1] = 16;
                                send_data[2] = 15;

                                // Get 15 Bands
                                read_command.SetData(send_data, 3);
                                dsp_service.GetDspData(read_command);
                                send_time = dsp_service.WaitForData();

                                Log.i("DoInBackGround", "GET EQ Channel " + Integer.toString(channel) + " Bands 16-31");
                            }
                        }
                    }
                }
            }
            catch(InterruptedException e) {
                // An interrupted sleep ends the read early, and send_time keeps the last wait's
                // value for onPostExecute.
                e.printStackTrace();
            }
        }
        // The result is not used; outcome reporting relies on send_time instead.
        return null;
    }



    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        if(send_time < 0) {
            Log.i("TaskRead386DataX", "Timeout Error");
        }
        else {
            Log.i("TaskRead386DataX", "Success");
        }
        // Clears the reading flag set in the constructor, whether the read succeeded or timed out.
        main_activity.SetIsReading(false);
        main_activity.ProgressBarDismiss();

        // Broadcast after every run, so listeners must not take it as proof that all data arrived.
        Intent local_intent = new Intent("ACTION_DSP_DATA_READ_COMPLETE");
        LocalBroadcastManager.getInstance(my_context).sendBroadcast(local_intent);
    }
}

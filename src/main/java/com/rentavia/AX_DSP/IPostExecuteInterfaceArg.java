package com.rentavia.AX_DSP;

public interface IPostExecuteInterfaceArg
{
    /**
     * Completion callback that passes back the string the task was given.
     */
    public void onPostExecuteArg(String arg);
}

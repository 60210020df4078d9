package com.rentavia.AX_DSP;

public interface IPostExecuteInterfaceArg
{
    /**
     * Completion callback that passes a status string.
     */
    public void onPostExecuteArg(String status);
}

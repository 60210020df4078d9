/*
 * Holds communication timing settings: send interval and maximum response time come from the
 * constructor, the receive time starts at zero.
 */
package com.rentavia.AX_DSP;

public class CommWatchdog
{
    long maxReceiveTime	= 2000;
    long receiveTime	= 0;
    long timeBetweenSends = 5000;
    boolean		OkToSendMsg = false;

    public CommWatchdog(long default_time_btwn_sends, long default_max_resp_time)
    {
        timeBetweenSends = default_time_btwn_sends;
        maxReceiveTime = default_max_resp_time;
    }
}

package com.rentavia.AX_DSP;

/**
 * State of a wait for an ack or a data reply.
 */
enum DSP_ACK_STATE
{
    DSP_ACK_STATE_WAITING,
    DSP_ACK_STATE_RECEIVED,
    DSP_ACK_STATE_ERROR
}

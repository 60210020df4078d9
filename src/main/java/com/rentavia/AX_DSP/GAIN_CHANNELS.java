package com.rentavia.AX_DSP;

/**
 * Named gain ids for DspGain; the ordinal is byte 0 of the gain packet. No caller
 * names a constant.
 */
enum GAIN_CHANNELS
{
    GAIN_CHANNEL_FRONT,
    GAIN_CHANNEL_REAR,
    GAIN_CHANNEL_SUBWOOFER
}

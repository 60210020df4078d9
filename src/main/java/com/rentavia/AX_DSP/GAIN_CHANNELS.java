package com.rentavia.AX_DSP;

/**
 * Stand-in: named gain ids for DspGain; the ordinal is byte 0 of the gain packet. No caller
 * names a constant yet.
 */
enum GAIN_CHANNELS
{
    GAIN_CHANNEL_FRONT,
    GAIN_CHANNEL_REAR,
    GAIN_CHANNEL_SUBWOOFER
}

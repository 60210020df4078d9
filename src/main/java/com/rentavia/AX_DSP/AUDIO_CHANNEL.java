package com.rentavia.AX_DSP;

/**
 * Input channel groups. value equals the ordinal, which is what the commands and the
 * settings file carry.
 */
enum AUDIO_CHANNEL
{
    FRONT(0),
    REAR(1),
    SUBWOOFER(2),
    ALL(3);

    public final int value;

    private AUDIO_CHANNEL(final int newVal)
    {
        value = newVal;
    }
}

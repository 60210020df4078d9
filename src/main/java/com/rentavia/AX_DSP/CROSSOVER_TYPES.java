package com.rentavia.AX_DSP;

enum CROSSOVER_TYPES
{
    CROSSOVER_LOW_PASS(0),
    CROSSOVER_BAND_PASS(1),
    CROSSOVER_HIGH_PASS(2);

    /**
     * Numeric code per type. It equals the ordinal, which DspCrossover sends and which
     * MainActivity and FragmentCrossover_X look types up by, so the order must not change.
     */
    public final int value;

    private CROSSOVER_TYPES(final int newVal)
    {
        value = newVal;
    }
}

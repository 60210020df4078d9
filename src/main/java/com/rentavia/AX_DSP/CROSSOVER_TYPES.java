package com.rentavia.AX_DSP;

enum CROSSOVER_TYPES
{
    CROSSOVER_LOW_PASS(0),
    CROSSOVER_BAND_PASS(1),
    CROSSOVER_HIGH_PASS(2);

    /**
     * Fixed numeric code per type, independent of declaration order.
     */
    public final int value;

    private CROSSOVER_TYPES(final int newVal)
    {
        value = newVal;
    }
}

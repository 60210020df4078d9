package com.rentavia.AX_DSP;

/**
 * Reply ids carried in byte 0 of each data packet. getIdCode is the ordinal, which
 * DialogDiagnostics compares directly, so reordering changes the ids.
 */
enum DSP_DATA
{
    DATA_PASSWORD,
    DATA_DIRTY_FLAG,
    DATA_DSP_ON_STATUS,
    DATA_DIAGNOSTICS,
    DSP_DATA_VEHICLE_TYPE,
    DSP_DATA_AMP_TURN_ON,
    DSP_DATA_INPUT_CONFIG,
    DSP_DATA_CLIPPING_LEVEL,
    DSP_DATA_CHIME_VOLUME,
    DSP_DATA_TURN_TICK_VOLUME,
    DSP_DATA_CROSSOVER_DATA,
    DSP_DATA_EQ_TYPE,
    DSP_DATA_EQ_PARA_VALUES,
    DSP_DATA_EQ_GAIN,
    DSP_DATA_EQ_BOOST,
    DSP_DATA_DELAY,
    DSP_DATA_UNKNOWN;

    public int getIdCode() { return ordinal(); }
}

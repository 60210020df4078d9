/*
 * Holds one channel's crossover settings (type, low and high corner frequencies, slope and
 * coefficient format) and turns them into the byte blocks that carry one low-pass and one
 * high-pass second-order section. Callers fetch blocks with GetCrossoverData(0), (1) and (2) in
 * that order. Block 0 computes both sections' coefficients into the shared fields. Blocks 1 and 2
 * only read those fields, so they depend on an earlier block 0 call. filter_bits chooses between a
 * layout built from DspMath.fixed32 halves and one built from DspMath.toFix words; band pass first
 * forces the two corners at least 10 Hz apart.
 */
package com.rentavia.AX_DSP;

import android.util.Log;

public class DspCrossover
{
    /**
     * Channel number, sent as the first header byte of block 0 and cut to its low 8 bits there.
     */
    private int id;
    /**
     * Its ordinal is sent as header byte 1, so the declaration order of CROSSOVER_TYPES is part of
     * the data format.
     */
    private CROSSOVER_TYPES type;
    private int low_pass_frequency, high_pass_frequency;  //save high and low frequency so can switch between and not loose data
    /**
     * Sample rate in Hz used for every coefficient; changing it moves every corner frequency the
     * coefficients describe.
     */
    private double Fs = 48000;
    /**
     * Exactly 32 selects Get32BitFilterData and any other value the 24-bit path; the value is also
     * handed to DspMath.SetDataFormat before each coefficient computation.
     */
    private int filter_bits = 24;

    // BiQuad instance variables
    private double a0;
    /**
     * Scratch values shared by both compute methods and overwritten on every call; only the LP_
     * and HP_ fields keep results between calls.
     */
    private double alpha;
    private double cs;
    private double omega;
    private double sn;

    // low pass filter coefficients
    double LP_A1;
    double LP_A2;
    double LP_B0;
    double LP_B1;
    double LP_B2;

    // high pass filter coefficients
    double HP_A1;
    double HP_A2;
    double HP_B0;
    double HP_B1;
    double HP_B2;

    /**
     * Gain in dB, applied to the B terms as 10^(gain/20); at 0 that factor is exactly 1.
     */
    private double gain = 0;                //filter gain
    /**
     * Default 24; GetNumberFilters and block 0 map it to a section count that is sent in the
     * header.
     */
    private int slope = 24;                 //filter slope
    private int last_low_freq = 0;

    //overload for type and frequency
    public DspCrossover(int channel_id, CROSSOVER_TYPES t, int f)
    {
        // One frequency fills both fields, so changing the type between low and high pass keeps
        // the same corner.
        id = channel_id;
        type = t;
        low_pass_frequency = f;
        high_pass_frequency = f;
    }

    //default constructor
    public DspCrossover(int channel_id, CROSSOVER_TYPES t)
    {
        id = channel_id;
        type = t;
        low_pass_frequency = 250;
        high_pass_frequency = 250;
    }

    //overload for type and two frequencies
    public DspCrossover(int channel_id, CROSSOVER_TYPES t, int low_freq, int high_freq)
    {
        id = channel_id;
        type = t;
        low_pass_frequency = low_freq;
        high_pass_frequency = high_freq;
    }

    public void SetFilterDataFormat(int fmt)
    {
        filter_bits = fmt;
    }

    public void SetData(CROSSOVER_TYPES filter_type, int low_freq, int high_freq)
    {
        Log.i("^^^--- Xover SetData", "channel: " + id + "  filter_type: " + filter_type + "  low_frequency: " + low_freq + "  high_frequency: " + high_freq);
        // The type is set before the frequencies, so a band-pass check in SetType runs on the
        // previous pair; the new pair is checked again when block 0 is built.
        SetType(filter_type);
        SetLowFrequency(low_freq);
        SetHighFrequency(high_freq);
    }

    public void SetType(CROSSOVER_TYPES t) {
        type = t;

        // Switching to band pass enforces the 10 Hz gap at once, which can change either stored
        // frequency.
        if (t == CROSSOVER_TYPES.CROSSOVER_BAND_PASS)
            CheckBandPassFrequencies();
    }

    public void SetSlope(int s) {
        slope = s;
    }

    public int GetSlope()
    {
        return slope;
    }

    /**
     * Slope 12 gives 1, 36 gives 3, 48 gives 4, and every other value, 24 included, gives 2.
     */
    public int GetNumberFilters()
    {
        int number_filters = 0;

        if (slope == 12)
        {
            number_filters = 1;
        }
        else
        {
            number_filters = 2;
        }

        if (slope == 36)
            number_filters = 3;
        else if (slope == 48)
            number_filters = 4;

        return number_filters;

    }

    //todo temp fix should return result an let caller handle
    private void CheckBandPassFrequencies()
    {
        // Keeps low at least 10 below high by lowering low: low 500 and high 505 become 495 and
        // 505. When high is 10 or less it raises high instead: low 8 and high 5 become 8 and 18.
        if (low_pass_frequency >= (high_pass_frequency-10)) {
            if (high_pass_frequency > 10) {
                low_pass_frequency = high_pass_frequency - 10;
            }
            else
                high_pass_frequency = low_pass_frequency + 10;
        }
    }

    public CROSSOVER_TYPES GetType()
    {
        return type;
    }

    //sets the low frequency for low pass filters, otherwise the high frequency
    public void SetFrequency(int f) {
        if (type == CROSSOVER_TYPES.CROSSOVER_LOW_PASS)
            low_pass_frequency = f;
        else
            high_pass_frequency = f;
    }

    public void SetLowFrequency(int f) {
        low_pass_frequency = f;
    }

    public void SetHighFrequency(int f) {
        high_pass_frequency = f;
    }

    //todo fix to allow only 1 frequency for single type
    public int GetFrequency()
    {
        if (type == CROSSOVER_TYPES.CROSSOVER_LOW_PASS)
            return low_pass_frequency;
        else
            return high_pass_frequency;
    }

    public int GetLowFrequency()
    {
        return low_pass_frequency;
    }

    public int GetHighFrequency()
    {
        return high_pass_frequency;
    }

    public byte[] GetCrossoverData(int biquad_id)
    {
        // Any value other than exactly 32 (16, 24 or anything else) takes the 24-bit path.
        if (filter_bits == 32)
            return Get32BitFilterData(biquad_id);
        else
            return Get24BitFilterData(biquad_id);
    }

    /**
     * Second-order low pass with Q = 1/√2 at Fs. At f = 250: ω ≈ 0.032725, sin ≈ 0.032719, cos ≈
     * 0.999465, α ≈ 0.023136 and a0 ≈ 1.023136. That gives A1 ≈ 1.9537, A2 ≈ -0.9548, B1 ≈
     * 0.000523 and B0 = B2 ≈ 0.000262.
     */
    private void ComputeCoefficientsLowPass(int f)
    {
        DspMath.SetDataFormat(filter_bits);

        double Fc = f;
        omega = 2.0 * Math.PI * Fc / Fs;
        sn = Math.sin(omega);
        cs = Math.cos(omega);

        // Dividing by 2·(1/√2) is dividing by 2Q with Q = 1/√2, about 1.41421.
        alpha = sn / (2 * (1.0 / Math.pow(2.0, 0.5)));

        // filter coefficients
        a0 = 1 + alpha;

        LP_A1 = (2 * cs) / a0;
        LP_A2 = -(1 - alpha) / a0;
        LP_B1 = ((1 - cs) / a0) * Math.pow(10.0, (gain / 20.0));
        LP_B0 = LP_B1 / 2.0;
        LP_B2 = LP_B0;
    }

    /**
     * Uses the same ω, α and A terms as the low pass at the same frequency; only the B terms
     * differ. At 250 Hz, B1 = -(1+cos)/a0 ≈ -1.9543 and B0 = B2 = -B1/2 ≈ 0.9771.
     */
    private void ComputeCoefficientsHighPass(int f)
    {
        DspMath.SetDataFormat(filter_bits);

        double Fc = f;
        omega = 2.0 * Math.PI * Fc / Fs;
        sn = Math.sin(omega);
        cs = Math.cos(omega);

        alpha = sn / (2 * (1.0 / Math.pow(2.0, 0.5)));

        // filter coefficients;
        a0 = 1 + alpha;

        // 2nd order high pass filter coefficients
        HP_A1 = (2 * cs) / a0;
        HP_A2 = -(1 - alpha) / a0;
        HP_B1 = -((1 + cs) / a0) * Math.pow(10.0, (gain / 20.0));
        HP_B0 = -HP_B1 / 2.0;
        HP_B2 = HP_B0;
    }

    //block 0 = header (channel, type, frequencies, number filters) + LP B2, B1 & A2
    //block 1 = LP A1 & B0, HP B2, B1 & A2,  block 2 = HP A1 & B0 coefficients
    byte[] Get32BitFilterData(int blocks_offset)
    {
        byte[] data = null;

        Log.i("Crossover Block", Integer.toString(blocks_offset));

        // Any blocks_offset other than 0, 1 or 2 matches no case and returns null.
        switch (blocks_offset)
        {
            case 0:
                // Band pass puts the low-pass section at the upper corner (high_pass_frequency)
                // and the high-pass section at the lower one, after the gap check. The other types
                // compute the low pass at low_pass_frequency and the high pass at
                // high_pass_frequency, so both sections are always computed.
                if (type == CROSSOVER_TYPES.CROSSOVER_BAND_PASS)
                {
                    CheckBandPassFrequencies();
                    ComputeCoefficientsLowPass(high_pass_frequency);
                    ComputeCoefficientsHighPass(low_pass_frequency);
                }
                else {
                    ComputeCoefficientsLowPass(low_pass_frequency);
                    ComputeCoefficientsHighPass(high_pass_frequency);
                }

                //first filter block
                DspMath.fixed32 LP_B2 = new DspMath.fixed32(this.LP_B2);
                // These locals shadow the coefficient fields of the same name; this. reads the
                // doubles, and each fixed32 supplies the lsw and msw words written below.
                DspMath.fixed32 LP_B1 = new DspMath.fixed32(this.LP_B1);
                DspMath.fixed32 LP_A2 = new DspMath.fixed32(this.LP_A2);

                // Slope 24 gives 2, 36 gives 3, 48 gives 4, and any other slope, 12 included,
                // keeps 1.
                int number_filters = 1;

                if (slope == 24)
                    number_filters = 2;
                if (slope ==36)
                    number_filters = 3;
                else if (slope == 48)
                    number_filters = 4;

                Log.i("^^^*** Crossover", "Channel: " + id);
                Log.i("^^^*** ", "Type: " + type.ordinal());
                Log.i("^^^*** ", "Low Freq: " + low_pass_frequency);
                Log.i("^^^*** ", "high Freq: " + high_pass_frequency);
                Log.i("^^^*** ", "Number Filters: " + number_filters);
                Log.i("^^^*** ", "Filter Bits: " + filter_bits);

                // The 8-byte header holds the channel, the type ordinal, both frequencies as
                // 16-bit low-byte-first values (2000 Hz gives 0xD0 then 0x07), the section count
                // and one zero pad byte. Three 4-byte coefficients follow, for 20 bytes in all.
                data = new byte[20];

                int byte_index = 0;
                data[byte_index++] = (byte) id;
                data[byte_index++] = (byte) type.ordinal();
                data[byte_index++] = (byte) (low_pass_frequency);
                data[byte_index++] = (byte) (low_pass_frequency >> 8);
                data[byte_index++] = (byte) (high_pass_frequency);
                data[byte_index++] = (byte) (high_pass_frequency >> 8);
                data[byte_index++] = (byte) number_filters;
                data[byte_index++] = 0;
                //first filter block
                data[byte_index++] = (byte) (LP_B2.lsw >> 0);
                // Each coefficient takes four bytes: the two low bytes of lsw, then the two low
                // bytes of msw.
                data[byte_index++] = (byte) (LP_B2.lsw >> 8);
                data[byte_index++] = (byte) (LP_B2.msw >> 0);
                data[byte_index++] = (byte) (LP_B2.msw >> 8);
                data[byte_index++] = (byte) (LP_B1.lsw >> 0);
                data[byte_index++] = (byte) (LP_B1.lsw >> 8);
                data[byte_index++] = (byte) (LP_B1.msw >> 0);
                data[byte_index++] = (byte) (LP_B1.msw >> 8);
                data[byte_index++] = (byte) (LP_A2.lsw >> 0);
                data[byte_index++] = (byte) (LP_A2.lsw >> 8);
                data[byte_index++] = (byte) (LP_A2.msw >> 0);
                data[byte_index++] = (byte) (LP_A2.msw >> 8);
                break;

            case 1:
                // Nothing is recomputed here, so this block carries whatever the last block 0 call
                // left in the fields, or zeros if block 0 was never requested.
                DspMath.fixed32 LP_A1 = new DspMath.fixed32(this.LP_A1);
                DspMath.fixed32 LP_B0 = new DspMath.fixed32(this.LP_B0);
                DspMath.fixed32 HP_B2 = new DspMath.fixed32(this.HP_B2);
                DspMath.fixed32 HP_B1 = new DspMath.fixed32(this.HP_B1);
                DspMath.fixed32 HP_A2 = new DspMath.fixed32(this.HP_A2);


                // Five coefficients at 4 bytes each fill exactly 20 bytes, with no header.
                data = new byte[20];
                byte_index = 0;

                data[byte_index++] = (byte) (LP_A1.lsw >> 0);
                data[byte_index++] = (byte) (LP_A1.lsw >> 8);
                data[byte_index++] = (byte) (LP_A1.msw >> 0);
                data[byte_index++] = (byte) (LP_A1.msw >> 8);
                data[byte_index++] = (byte) (LP_B0.lsw >> 0);
                data[byte_index++] = (byte) (LP_B0.lsw >> 8);
                data[byte_index++] = (byte) (LP_B0.msw >> 0);
                data[byte_index++] = (byte) (LP_B0.msw >> 8);
                data[byte_index++] = (byte) (HP_B2.lsw >> 0);
                data[byte_index++] = (byte) (HP_B2.lsw >> 8);
                data[byte_index++] = (byte) (HP_B2.msw >> 0);
                data[byte_index++] = (byte) (HP_B2.msw >> 8);
                data[byte_index++] = (byte) (HP_B1.lsw >> 0);
                data[byte_index++] = (byte) (HP_B1.lsw >> 8);
                data[byte_index++] = (byte) (HP_B1.msw >> 0);
                data[byte_index++] = (byte) (HP_B1.msw >> 8);
                data[byte_index++] = (byte) (HP_A2.lsw >> 0);
                data[byte_index++] = (byte) (HP_A2.lsw >> 8);
                data[byte_index++] = (byte) (HP_A2.msw >> 0);
                data[byte_index++] = (byte) (HP_A2.msw >> 8);
                break;

            case 2:
                DspMath.fixed32 HP_A1 = new DspMath.fixed32(this.HP_A1);
                DspMath.fixed32 HP_B0 = new DspMath.fixed32(this.HP_B0);

                // The last two high-pass terms at 4 bytes each make 8 bytes.
                data = new byte[8];
                byte_index = 0;

                data[byte_index++] = (byte) (HP_A1.lsw >> 0);
                data[byte_index++] = (byte) (HP_A1.lsw >> 8);
                data[byte_index++] = (byte) (HP_A1.msw >> 0);
                data[byte_index++] = (byte) (HP_A1.msw >> 8);
                data[byte_index++] = (byte) (HP_B0.lsw >> 0);
                data[byte_index++] = (byte) (HP_B0.lsw >> 8);
                data[byte_index++] = (byte) (HP_B0.msw >> 0);
                data[byte_index++] = (byte) (HP_B0.msw >> 8);
                break;
        }

        return data;
    }

    //block 0 = header (channel, type, frequencies, number filters) + LP A1, A2 & B0
    //block 1 = LP B1 & B2, HP A1, A2 & B0,  block 2 = HP B1 & B2 coefficients
    byte[] Get24BitFilterData(int blocks_offset)
    {
        int byte_index;
        int first_word, second_word, third_word, fourth_word, fifth_word;

        byte[] data = null;

        // Any other offset leaves data null and returns it.
        switch (blocks_offset)
        {
            case 0:
                // Chooses frequencies exactly as the 32-bit path does, including the band-pass
                // swap of corners.
                if (type == CROSSOVER_TYPES.CROSSOVER_BAND_PASS)
                {
                    CheckBandPassFrequencies();
                    ComputeCoefficientsLowPass(high_pass_frequency);
                    ComputeCoefficientsHighPass(low_pass_frequency);
                }
                else {
                    ComputeCoefficientsLowPass(low_pass_frequency);
                    ComputeCoefficientsHighPass(high_pass_frequency);
                }

                // Same slope-to-count mapping as the 32-bit path: 24, 36 and 48 give 2, 3 and 4,
                // and everything else gives 1.
                int number_filters = 1;

                if (slope == 24)
                    number_filters = 2;
                if (slope ==36)
                    number_filters = 3;
                else if (slope == 48)
                    number_filters = 4;

                Log.i("^^^*** Crossover", "Channel: " + id);
                Log.i("^^^*** ", "Type: " + type.ordinal());
                Log.i("^^^*** ", "Low Freq: " + low_pass_frequency);
                Log.i("^^^*** ", "high Freq: " + high_pass_frequency);
                Log.i("^^^*** ", "Number Filters: " + number_filters);
                Log.i("^^^*** ", "Filter Bits: " + filter_bits);

                // Each coefficient becomes one int from DspMath.toFix. It is written lowest byte
                // first, so 0x00F1A2B3 goes out as B3, A2, F1, 00.
                first_word = DspMath.toFix(LP_A1);
                second_word = DspMath.toFix(LP_A2);
                third_word = DspMath.toFix(LP_B0);

                Log.i("^^^*** LP A1", Integer.toHexString(first_word));
                Log.i("^^^*** LP A2", Integer.toHexString(second_word));
                Log.i("^^^*** LP B0", Integer.toHexString(third_word));

                data = new byte[20];
                byte_index = 0;

                data[byte_index++] = (byte) id;
                data[byte_index++] = (byte) type.ordinal();
                data[byte_index++] = (byte) (low_pass_frequency);
                data[byte_index++] = (byte) (low_pass_frequency >> 8);
                data[byte_index++] = (byte) (high_pass_frequency);
                data[byte_index++] = (byte) (high_pass_frequency >> 8);
                data[byte_index++] = (byte) number_filters;
                data[byte_index++] = 0;
                data[byte_index++] = (byte) (first_word >> 0);
                data[byte_index++] = (byte) (first_word >> 8);
                data[byte_index++] = (byte) (first_word >> 16);
                data[byte_index++] = (byte) (first_word >> 24);
                data[byte_index++] = (byte) (second_word >> 0);
                data[byte_index++] = (byte) (second_word >> 8);
                data[byte_index++] = (byte) (second_word >> 16);
                data[byte_index++] = (byte) (second_word >> 24);
                data[byte_index++] = (byte) (third_word >> 0);
                data[byte_index++] = (byte) (third_word >> 8);
                data[byte_index++] = (byte) (third_word >> 16);
                data[byte_index++] = (byte) (third_word >> 24);

                break;

            case 1:
                // Reads coefficient fields that only block 0 computes, so block 0 must come first.
                first_word = DspMath.toFix(LP_B1);
                second_word = DspMath.toFix(LP_B2);
                third_word = DspMath.toFix(HP_A1);
                fourth_word = DspMath.toFix(HP_A2);
                fifth_word = DspMath.toFix(HP_B0);

                Log.i("^^^*** LP B1", Integer.toHexString(first_word));
                Log.i("^^^*** LP B2", Integer.toHexString(second_word));
                Log.i("^^^*** HP A1", Integer.toHexString(third_word));
                Log.i("^^^*** HP A2", Integer.toHexString(fourth_word));
                Log.i("^^^*** HP B0", Integer.toHexString(fifth_word));

                data = new byte[20];
                byte_index = 0;

                data[byte_index++] = (byte) (first_word >> 0);
                data[byte_index++] = (byte) (first_word >> 8);
                data[byte_index++] = (byte) (first_word >> 16);
                data[byte_index++] = (byte) (first_word >> 24);
                data[byte_index++] = (byte) (second_word >> 0);
                data[byte_index++] = (byte) (second_word >> 8);
                data[byte_index++] = (byte) (second_word >> 16);
                data[byte_index++] = (byte) (second_word >> 24);
                data[byte_index++] = (byte) (third_word >> 0);
                data[byte_index++] = (byte) (third_word >> 8);
                data[byte_index++] = (byte) (third_word >> 16);
                data[byte_index++] = (byte) (third_word >> 24);
                data[byte_index++] = (byte) (fourth_word >> 0);
                data[byte_index++] = (byte) (fourth_word >> 8);
                data[byte_index++] = (byte) (fourth_word >> 16);
                data[byte_index++] = (byte) (fourth_word >> 24);
                data[byte_index++] = (byte) (fifth_word >> 0);
                data[byte_index++] = (byte) (fifth_word >> 8);
                data[byte_index++] = (byte) (fifth_word >> 16);
                data[byte_index++] = (byte) (fifth_word >> 24);

                break;

            case 2:
                // Ends the high-pass section with its last two terms, 8 bytes in all.
                first_word = DspMath.toFix(HP_B1);
                second_word = DspMath.toFix(HP_B2);

                Log.i("^^^*** HP B1", Integer.toHexString(first_word));
                Log.i("^^^*** HP B2", Integer.toHexString(second_word));

                data = new byte[8];
                byte_index = 0;

                data[byte_index++] = (byte) (first_word >> 0);
                data[byte_index++] = (byte) (first_word >> 8);
                data[byte_index++] = (byte) (first_word >> 16);
                data[byte_index++] = (byte) (first_word >> 24);
                data[byte_index++] = (byte) (second_word >> 0);
                data[byte_index++] = (byte) (second_word >> 8);
                data[byte_index++] = (byte) (second_word >> 16);
                data[byte_index++] = (byte) (second_word >> 24);

                break;
        }
        return data;
    }
}

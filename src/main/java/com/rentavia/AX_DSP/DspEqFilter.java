/*
 * Turns one equalizer band's frequency, Q, boost and gain into biquad coefficients and packs them,
 * along with the band's settings, into little-endian byte arrays for the device. Setters only
 * store values. GetFilterData and GetCoefficients run ComputeCoefficients first, so each call
 * reflects the current fields. The filter type and coefficient width are static and shared by
 * every instance, so SetFilterType or SetFilterDataFormat changes what all filters produce. In
 * graphic mode, UpdateGraphicQ runs from the boost and data setters and replaces Q with the
 * constant value for the current width.
 */
package com.rentavia.AX_DSP;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Locale;

public class DspEqFilter{

    /**
     * Static, so one value is shared by all instances; GetSequenceNumber returns it rather than a
     * per-filter value.
     */
    static int sequence_number = 0;

    /**
     * Sent inverted as byte 5 of the channel data; when false, Get24BitData and Get32BitData write
     * constant coefficients instead of computed ones.
     */
    private boolean is_enabled = true;
    private int channel;
    private int band;
    /**
     * Centre frequency, in the same unit as Fs; GetChannelData(int) and GetFrequencyString
     * truncate it to an int.
     */
    private double F0 = 20;  //default values
    /**
     * Private and never reassigned in this class, so omega in ComputeCoefficients always divides
     * by 48000.
     */
    private double Fs = 48000;
    private double boost;
    /**
     * The float literal is widened, so Q holds 4.309999942779541 rather than 4.31; times 10 it
     * still truncates to 43 in GetChannelData(int).
     */
    private double Q = 4.31f;

    // coefficient data width in bits
    private static int filter_bits = 24;

    /**
     * getIdCode is the value written at byte 8 of GetChannelData(int), and only DSP_FILTER_GRAPHIC
     * makes UpdateGraphicQ override Q.
     */
    public enum DSP_FILTER_TYPE {
        DSP_FILTER_GRAPHIC(0x00),     /* Graphic EQ Mode */
        DSP_FILTER_PARAMETRIC_BANDPASS(0x01),
        DSP_FILTER_PARAMETRIC_LOWPASS(0x02),
        DSP_FILTER_PARAMETRIC_HIGHPASS(0x03);

        private final int id;

        DSP_FILTER_TYPE(int id) { this.id = id; }

        public int getIdCode() { return id; }
    };

    /**
     * Static, so changing it switches the mode for every filter at once.
     */
    static DSP_FILTER_TYPE filter_type = DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC;


    /**
     * Double coefficients from the last ComputeCoefficients run; GetCoefficients returns them and
     * Get32BitData converts them with DspMath.fixed32.
     */
    double A1_d;
    double A2_d;
    double B0_d;
    double B1_d;
    double B2_d;

    /**
     * Integer forms produced by DspMath.toFix in ComputeCoefficients or stored by SetFilterCoeffs;
     * Get24BitData packs these.
     */
    private int A1;
    private int A2;
    private int B0;
    private int B1;
    private int B2;

    /**
     * Intermediate results of the last ComputeCoefficients run, kept as fields for logging; the
     * gainlinear logged by GetChannelData(int) is stale until coefficients are recomputed.
     */
    private double sn;
    private double omega;
    private double cs;
    private double Ax;
    private double alpha;
    private double gain;
    private double gainlinear;
    private double a0;


    /**
     * Changes the mode for all filters without touching filter_bits or any filter's Q; existing
     * filters pick up the graphic Q only on their next UpdateGraphicQ.
     */
    static void SetFilterType(DSP_FILTER_TYPE type) {
        filter_type = type;
    }
    /**
     * Also sets the shared width to 32 or 24 from MainActivity.FilterIs32Bit(); ax_dsp_type is
     * only logged. Each filter keeps its current Q until UpdateGraphicQ runs again.
     */
    static void SetFilterType(DSP_FILTER_TYPE type, AX_DSP_TYPE ax_dsp_type) {
        filter_type = type;
        if(MainActivity.FilterIs32Bit())
            filter_bits = 32;
        else
            filter_bits = 24;
        Log.i("@#@#@# SetFilterType", "ax_dsp_type: "+ax_dsp_type);
        Log.i("@#@#@# SetFilterType", "Type: "+ String.valueOf(filter_type.getIdCode()));
        Log.i("@#@#@# SetFilterType", "Bits: "+ String.valueOf(filter_bits));
    }
    static DSP_FILTER_TYPE GetFilterType() { return(filter_type); }


    /**
     * filter_bits is static, so this sets the width for every filter, but the Q it picks is stored
     * only in this instance; unlike UpdateGraphicQ it sets Q whatever the filter type.
     */
    public void SetFilterDataFormat(int dataFormat) {
        filter_bits = dataFormat;
        if(filter_bits == 32) Q = 2.145;
        else Q = (double) 4.31f;
        Log.i("@#@#@# SetFilterDataF", "Bits: "+dataFormat+ "  Q: " + String.valueOf(Q));
    }

    /**
     * Keeps the field defaults: F0 20, Q 4.31f, boost and gain 0, channel and band 0.
     */
    public DspEqFilter() {
    }

    /**
     * In graphic mode UpdateGraphicQ replaces the q argument straight away with the Q for the
     * current width, so q survives only for the parametric types.
     */
    public DspEqFilter(int ch, int bnd, float f0, float q, float boost) {
        this.channel = ch;
        this.band = bnd;
        this.F0 = f0;
        this.Q = q;
        this.boost = boost;
        UpdateGraphicQ();
    }

    int GetSequenceNumber() {return(sequence_number); }

    /**
     * Does not call UpdateGraphicQ, so Q keeps its 4.31f default even at 32-bit width until a
     * boost or data setter runs.
     */
    public DspEqFilter(int ch, int bnd, int f0) {
        this.channel = ch;
        this.band = bnd;
        this.F0 = (float) f0;
    }

    public void SetEnabled(boolean en)         { this.is_enabled = en;
        Log.i("@#@#@# SetEnabled", "Channel: " + channel + " State:" +Boolean.toString(en));
    }
    public boolean GetEnabled()                { return is_enabled; }
    public void SetChannel(int ch)  { this.channel = ch; }
    public void SetBand(int bnd)    { this.band = bnd; }
    public void SetFrequency(double f0){ this.F0 = f0; }
    public double GetFrequency() { return(F0); }
    /**
     * Not checked against the filter type; in graphic mode the next SetBoost or SetData overwrites
     * this value.
     */
    public void SetQ(float qq) { Log.i("@#@#@# SetQ", String.valueOf(qq)); this.Q = qq; }
    public float GetQ() { Log.i("@#@#@# GetQ", String.valueOf(Q)); return((float)Q); }
    /**
     * Graphic bands use one Q per width, 2.145 for 32-bit data and the 4.31f default otherwise;
     * parametric types keep whatever Q was set.
     */
    public void UpdateGraphicQ() {
        if(filter_type.equals(DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC)) {
            if (filter_bits == 32)
                Q = 2.145;
            else Q = (double) 4.31f;
            Log.i("@#@#@# UpdateGraphicQ", String.valueOf(Q));
        }
    }

    /**
     * Boost is in dB: ComputeCoefficients uses 10^(boost/40) as its amplitude factor.
     */
    public void SetBoost(double bst)   { this.boost = bst; UpdateGraphicQ(); }
    public void SetBoost(float bst)   { this.boost = (double) bst; UpdateGraphicQ(); }
    public float GetBoost() { return((float) boost); }



    /**
     * Passes true straight on to ComputeCoefficients.
     */
    public double[] GetCoefficients() { return GetCoefficients(true); }
    /**
     * Recomputes before copying, so the result follows the current settings and the integer
     * coefficient fields are refreshed as a side effect; the order is A1, A2, B0, B1, B2, unlike
     * either byte layout.
     */
    public double[] GetCoefficients(boolean use_32) {
        double[] output = new double[5];

        ComputeCoefficients(use_32);
        output[0] = A1_d;
        output[1] = A2_d;
        output[2] = B0_d;
        output[3] = B1_d;
        output[4] = B2_d;
        return(output);
    }

    /**
     * Non-numeric text throws NumberFormatException.
     */
    public void SetData(String bnd, String freq, String boost) {
        // Fields are assigned one by one, so if freq or boost fails to parse, the earlier fields
        // already hold new values; Integer.valueOf also rejects a decimal band such as "3.0".
        this.band = Integer.valueOf(bnd);
        this.F0 = Double.valueOf(freq);
        this.boost = Double.valueOf(boost);
        UpdateGraphicQ();
    }




    /**
     * Gain is in dB: ComputeCoefficients scales the numerator by 10^(gain/20), and
     * GetChannelData(int) sends gain times 10.
     */
    public void SetGain(float gain){
        this.gain = gain;

        Log.i("@#@#@# SetGain", "Channel: " + channel + "  Gain:" +Float.valueOf(gain));
    }


    public float GetGain()                { return((float)gain); }


    public void SetFilterCoeffs(int a1, int a2, int b0, int b1, int b2) {
        this.A1 = a1;
        this.A2 = a2;
        this.B0 = b0;
        this.B1 = b1;
        this.B2 = b2;
    }


    /**
     * Fills only five of the eight bytes: channel and band as 16-bit little-endian, then boost
     * times 10 in one byte; ByteBuffer.allocate zero-fills, so bytes 5 to 7 are 0.
     */
    public byte[] GetChannelData(){
        Log.i("EQ Channel Data", Integer.toString(channel));

        ByteBuffer buffer32 = ByteBuffer.allocate(8);

        buffer32.put((byte)(channel >> 0));
        buffer32.put((byte)(channel >> 8));

        buffer32.put((byte)(band >> 0));
        buffer32.put((byte)(band >> 8));

        // Narrowing keeps the low 8 bits, so a boost of -3.5 becomes -35 and is sent as 0xDD.
        buffer32.put((byte) (boost * 10));


        return buffer32.array();
    }

    /**
     * Packs the band settings into 16 bytes with every multi-byte value little-endian;
     * slave_channels is a bit mask sent in bytes 6 and 7.
     */
    public byte[] GetChannelData(int slave_channels) {
        Log.i("@#@#@# GetChannelData", "  ");
        Log.i("@#@#@#   Channel: ", Integer.toString(channel));
        Log.i("@#@#@#   Band: ", Integer.toString(band));
        Log.i("@#@#@#   Boost Value", Double.toString(boost));
        Log.i("@#@#@#   EQ Type", String.valueOf(filter_type.getIdCode()));
        Log.i("@#@#@#   Filter Q", String.valueOf(Q));
        Log.i("@#@#@#   Filter Bits", String.valueOf(filter_bits));
        Log.i("@#@#@#   Frequency", String.valueOf(F0));
        Log.i("@#@#@#   Gain", String.valueOf(gain));
        Log.i("@#@#@#   Gain Linear", String.valueOf(gainlinear));
        Log.i("@#@#@#   Disabled", is_enabled? "False":"True");
        Log.i("@#@#@#   Slave Mask", String.valueOf(slave_channels));

        byte[] output = new byte[16];

        output[0] = (byte)(channel >> 0);
        output[1] = (byte)(channel >> 8);

        output[2] = (byte)(band >> 0);
        output[3] = (byte)(band >> 8);

        // Same single byte as GetChannelData(); bytes 12 and 13 carry boost times 10 again with
        // its high byte.
        output[4] = (byte)(boost * 10);

        output[5] = (byte)(is_enabled? 0 : 1);  // 0 for enabled, 1 for disabled

        output[6] = (byte)(slave_channels >> 0);
        output[7] = (byte)(slave_channels >> 8);

        output[8] = (byte)(filter_type.getIdCode());

        // Truncated to one byte: 4.31f gives 43 and 2.145 gives 21.
        output[9] = (byte)(Q * 10);

        // F0 is truncated to int before splitting, so 1000.7 is sent as 1000, bytes 0xE8 then
        // 0x03.
        output[10] = (byte)( ((int)F0) >> 0);
        output[11] = (byte)( ((int)F0) >> 8);

        output[12] = (byte)( ((int)(boost * 10)) >> 0);
        output[13] = (byte)( ((int)(boost * 10)) >> 8);

        // Gain -2.5 gives -25, sent as 0xE7 then 0xFF.
        output[14] = (byte)( ((int)(gain * 10)) >> 0);
        output[15] = (byte)( ((int)(gain * 10)) >> 8);
        return output;
    }


    /**
     * Locale.US keeps the digits ASCII whatever the device locale; the fractional part is dropped.
     */
    public String GetFrequencyString(){
        return String.format(Locale.US, "%d", (int) F0);
    }


    /**
     * Coefficients are recomputed on every call, then the static filter_bits picks the layout;
     * both layouts are 20 bytes.
     */
    public byte[] GetFilterData() {   // uses either 24 bit or 32 bit data
        byte[] output = null;
        ComputeCoefficients();
        if(filter_bits == 32) output = Get32BitData();
        else output = Get24BitData();
        return(output);
    }

    /**
     * Writes A1, A2, B0, B1, B2 in that order, each as four little-endian bytes of its toFix
     * integer.
     */
    private byte[] Get24BitData() {
        byte[] output = new byte[20];

        if(is_enabled) {
            Log.i("****& Get24BitData", "A1: " + String.valueOf(A1) + "(" + Integer.toHexString(A1) + ")");
            Log.i("****& Get24BitData", "A2: " + String.valueOf(A2) + "(" + Integer.toHexString(A2) + ")");
            Log.i("****& Get24BitData", "B0: " + String.valueOf(B0) + "(" + Integer.toHexString(B0) + ")");
            Log.i("****& Get24BitData", "B1: " + String.valueOf(B1) + "(" + Integer.toHexString(B1) + ")");
            Log.i("****& Get24BitData", "B2: " + String.valueOf(B2) + "(" + Integer.toHexString(B2) + ")");

            output[0] = (byte) (A1 >> 0);
            output[1] = (byte) (A1 >> 8);
            output[2] = (byte) (A1 >> 16);
            output[3] = (byte) (A1 >> 24);

            output[4] = (byte) (A2 >> 0);
            output[5] = (byte) (A2 >> 8);
            output[6] = (byte) (A2 >> 16);
            output[7] = (byte) (A2 >> 24);

            output[8] = (byte) (B0 >> 0);
            output[9] = (byte) (B0 >> 8);
            output[10] = (byte) (B0 >> 16);
            output[11] = (byte) (B0 >> 24);

            output[12] = (byte) (B1 >> 0);
            output[13] = (byte) (B1 >> 8);
            output[14] = (byte) (B1 >> 16);
            output[15] = (byte) (B1 >> 24);

            output[16] = (byte) (B2 >> 0);
            output[17] = (byte) (B2 >> 8);
            output[18] = (byte) (B2 >> 16);
            output[19] = (byte) (B2 >> 24);

        } else {
            // fixed coefficients sent for a disabled filter
            output[0] = (byte) 0x01FFD7C1;  // A1
            output[1] = (byte) 0x0001FFD7;
            output[2] = (byte) 0x000001FF;
            output[3] = (byte) 0x00000001;
            output[4] = (byte) 0xFF0027CC;  // A2
            output[5] = (byte) 0xFFFF0027;
            output[6] = (byte) 0xFFFFFF00;
            output[7] = (byte) 0xFFFFFFFF;
            output[8] = (byte) 0x01000000;  // B0
            output[9] = (byte) 0x00010000;
            output[10] = (byte) 0x00000100;
            output[11] = (byte) 0x00000001;
            output[12] = (byte) 0xFE00283F;  // B1
            output[13] = (byte) 0xFFFE0028;
            output[14] = (byte) 0xFFFFFE00;
            output[15] = (byte) 0xFFFFFFFE;
            output[16] = (byte) 0x00FFD834;  // B2
            output[17] = (byte) 0x0000FFD8;
            output[18] = (byte) 0x000000FF;
            output[19] = (byte) 0x00000000;
        }
        return (output);
    }


    /**
     * Converts each double with DspMath.fixed32 and writes two bytes of lsw then two of msw per
     * coefficient, in the order B2, B1, A2, A1, B0, which differs from the 24-bit layout.
     */
    private byte[] Get32BitData() {
        byte[] output = new byte[20];

        if(is_enabled) {
            DspMath.fixed32 _a1 = new DspMath.fixed32(A1_d);
            DspMath.fixed32 _a2 = new DspMath.fixed32(A2_d);
            DspMath.fixed32 _b0 = new DspMath.fixed32(B0_d);
            DspMath.fixed32 _b1 = new DspMath.fixed32(B1_d);
            DspMath.fixed32 _b2 = new DspMath.fixed32(B2_d);
            if(channel ==0 && band ==1) {
                Log.i("****& Get32BitData", "A1: " + _a1);
                Log.i("****& Get32BitData", "A1_d: " + String.valueOf(A1_d) + " (" + Integer.toHexString(_a1.msw) + Integer.toHexString(_a1.lsw) + ")");
                Log.i("****& Get32BitData", "A1_msw: " + String.valueOf(_a1.msw) + "(" + Integer.toHexString(_a1.msw) + ")");
                Log.i("****& Get32BitData", "A1_lsw: " + String.valueOf(_a1.lsw) + "(" + Integer.toHexString(_a1.lsw) + ")");

                Log.i("****& Get32BitData", "A2: " + _a2);
                Log.i("****& Get32BitData", "A2_d: " + String.valueOf(A2_d) + " (" + Integer.toHexString(_a2.msw) + Integer.toHexString(_a2.lsw) + ")");
                Log.i("****& Get32BitData", "A2_msw: " + String.valueOf(_a2.msw) + "(" + Integer.toHexString(_a2.msw) + ")");
                Log.i("****& Get32BitData", "A2_lsw: " + String.valueOf(_a2.lsw) + "(" + Integer.toHexString(_a2.lsw) + ")");

                Log.i("****& Get32BitData", "B0: " + _b0);
                Log.i("****& Get32BitData", "B0_d: " + String.valueOf(B0_d) + " (" + Integer.toHexString(_b0.msw) + Integer.toHexString(_b0.lsw) + ")");
                Log.i("****& Get32BitData", "B0_msw: " + String.valueOf(_b0.msw) + "(" + Integer.toHexString(_b0.msw) + ")");
                Log.i("****& Get32BitData", "B0_lsw: " + String.valueOf(_b0.lsw) + "(" + Integer.toHexString(_b0.lsw) + ")");

                Log.i("****& Get32BitData", "B1: " + _b1);
                Log.i("****& Get32BitData", "B1_d: " + String.valueOf(B1_d) + " (" + Integer.toHexString(_b1.msw) + Integer.toHexString(_b1.lsw) + ")");
                Log.i("****& Get32BitData", "B1_msw: " + String.valueOf(_b1.msw) + "(" + Integer.toHexString(_b1.msw) + ")");
                Log.i("****& Get32BitData", "B1_lsw: " + String.valueOf(_b1.lsw) + "(" + Integer.toHexString(_b1.lsw) + ")");

                Log.i("****& Get32BitData", "B2: " + _b2);
                Log.i("****& Get32BitData", "B2_d: " + String.valueOf(B2_d) + " (" + Integer.toHexString(_b2.msw) + Integer.toHexString(_b2.lsw) + ")");
                Log.i("****& Get32BitData", "B2_msw: " + String.valueOf(_b2.msw) + "(" + Integer.toHexString(_b2.msw) + ")");
                Log.i("****& Get32BitData", "B2_lsw: " + String.valueOf(_b2.lsw) + "(" + Integer.toHexString(_b2.lsw) + ")");
            }

            output[0] = (byte) (_b2.lsw >> 0);
            output[1] = (byte) (_b2.lsw >> 8);
            output[2] = (byte) (_b2.msw >> 0);
            output[3] = (byte) (_b2.msw >> 8);

            output[4] = (byte) (_b1.lsw >> 0);
            output[5] = (byte) (_b1.lsw >> 8);
            output[6] = (byte) (_b1.msw >> 0);
            output[7] = (byte) (_b1.msw >> 8);

            output[8] = (byte) (_a2.lsw >> 0);
            output[9] = (byte) (_a2.lsw >> 8);
            output[10] = (byte) (_a2.msw >> 0);
            output[11] = (byte) (_a2.msw >> 8);

            output[12] = (byte) (_a1.lsw >> 0);
            output[13] = (byte) (_a1.lsw >> 8);
            output[14] = (byte) (_a1.msw >> 0);
            output[15] = (byte) (_a1.msw >> 8);

            output[16] = (byte) (_b0.lsw >> 0);
            output[17] = (byte) (_b0.lsw >> 8);
            output[18] = (byte) (_b0.msw >> 0);
            output[19] = (byte) (_b0.msw >> 8);

        } else {

            // Constant values for a disabled filter, packed in the same order and format as the
            // enabled branch.
            double A1 = 1.9734847458617155;
            double A2 = -0.9741612416134392;
            double B0 = 1;
            double B1 = -1.9734847458617155;
            double B2 = 0.9741612416134393;


            DspMath.fixed32 _a1 = new DspMath.fixed32(A1);
            DspMath.fixed32 _a2 = new DspMath.fixed32(A2);
            DspMath.fixed32 _b0 = new DspMath.fixed32(B0);
            DspMath.fixed32 _b1 = new DspMath.fixed32(B1);
            DspMath.fixed32 _b2 = new DspMath.fixed32(B2);

            output[0] = (byte) (_b2.lsw >> 0);
            output[1] = (byte) (_b2.lsw >> 8);
            output[2] = (byte) (_b2.msw >> 0);
            output[3] = (byte) (_b2.msw >> 8);

            output[4] = (byte) (_b1.lsw >> 0);
            output[5] = (byte) (_b1.lsw >> 8);
            output[6] = (byte) (_b1.msw >> 0);
            output[7] = (byte) (_b1.msw >> 8);

            output[8] = (byte) (_a2.lsw >> 0);
            output[9] = (byte) (_a2.lsw >> 8);
            output[10] = (byte) (_a2.msw >> 0);
            output[11] = (byte) (_a2.msw >> 8);

            output[12] = (byte) (_a1.lsw >> 0);
            output[13] = (byte) (_a1.lsw >> 8);
            output[14] = (byte) (_a1.msw >> 0);
            output[15] = (byte) (_a1.msw >> 8);

            output[16] = (byte) (_b0.lsw >> 0);
            output[17] = (byte) (_b0.lsw >> 8);
            output[18] = (byte) (_b0.msw >> 0);
            output[19] = (byte) (_b0.msw >> 8);
        }
        return (output);
    }




    private void ComputeCoefficients() { ComputeCoefficients(true); }
    /**
     * Computes a boost or cut band centred on F0. For F0 1000, Q 4.31 and boost 6: omega ≈ 0.1309,
     * sn ≈ 0.1305, cs ≈ 0.9914, alpha ≈ 0.01514, Ax ≈ 1.413 and a0 ≈ 1.0107.
     */
    private void ComputeCoefficients(boolean use_32) {
        Ax = Math.pow(10, boost/40.0f);
        omega = 2f * Math.PI * F0/Fs;
        sn = Math.sin( omega);
        cs = Math.cos( omega );
        alpha = sn/  (2f * Q);
        a0 = 1f + alpha/Ax;

        // Dividing by a0 normalises the numerator terms in the same way that A1 and A2 are
        // normalised directly.
        gainlinear = Math.pow(10.0f, (gain /  20.0f));
        gainlinear /= a0;
        Log.i("****& >>>>>>", "ComputeCoeffs - F0: " + String.valueOf(F0)+  "  Q: " + String.valueOf(Q));
        Log.i("****& >>>>>>", "omega: "+ String.valueOf(omega));
        Log.i("****& >>>>>>", "sn: "+ String.valueOf(sn));
        Log.i("****& >>>>>>", "cs: "+ String.valueOf(cs));
        Log.i("****& >>>>>>", "alpha: "+ String.valueOf(alpha));
        Log.i("****& >>>>>>", "gainlinear: "+ String.valueOf(gainlinear));
        Log.i("****& >>>>>>", "a0: "+ String.valueOf(a0));
        Log.i("****& >>>>>>", "Ax: "+ String.valueOf(Ax));
        
        // With boost 0 and gain 0, Ax is 1 and the numerator equals the denominator, so B0 = 1,
        // B1 = -A1 and B2 = -A2.
        B0_d = ((1f + (alpha * Ax)) ) * gainlinear;
        B1_d = (-2f * cs)  * gainlinear;
        B2_d = (1f - (alpha * Ax)) * gainlinear;  
        // The feedback terms are the negated, normalised denominator coefficients; with the
        // example above, A1_d ≈ 1.962 and A2_d ≈ -0.979.
        A1_d = (2f * cs) / a0;
        A2_d = -(1f - (alpha / Ax)) / a0;
        
        // The DspMath format is set from filter_bits just before the toFix calls, so the integers
        // follow the width current at this moment.
        DspMath.SetDataFormat(filter_bits);  // change for 32 or 24 bit
        B0 = DspMath.toFix(B0_d);
        B1 = DspMath.toFix(B1_d);
        B2 = DspMath.toFix(B2_d);
        A1 = DspMath.toFix(A1_d);
        A2 = DspMath.toFix(A2_d);
    }


    // converts a byte into a hex string
    public String byteToHexString(byte b){
        // Masking with 0xFF drops sign extension, so (byte)-1 gives "0xff"; one-digit results are
        // padded, so 5 gives "0x05".
        String s = Long.toHexString((long) b & 0xFF);
        return ( "0x" + (s.length() < 2 ? "0" + s : s));
    }


}

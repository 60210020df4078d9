/*
 * Holds one output gain and packs it into an 8-byte message. Byte 0 identifies the channel and
 * bytes 1 to 3 are zero. Bytes 4 to 7 carry gain plus a constant offset of 10, converted by
 * DspMath.toFix and written little-endian.
 */
package com.rentavia.AX_DSP;

public class DspGain {

    private GAIN_CHANNELS id;
    private float gain;
    private float gain_offset ;
    private boolean channel_based = false;
    private int channel;

    public DspGain(int chan){
        this.channel = chan;
        channel_based = true;
        gain = (float).50;
        gain_offset = (float) 10;
    }

    public DspGain(GAIN_CHANNELS chan){
        this.id = chan;
        gain = (float).50;
        gain_offset = (float) 10;
    }
    public DspGain(GAIN_CHANNELS chan, float gain){
        this.id = chan;
        this.gain = gain;
        gain_offset = (float) 10;
    }

    public float GetGainOffset() { return gain_offset; }
    public void SetGain(int gain) { this.gain = gain; }

    /**
     * Inverse of the offset added in GetGainData: an offset of 16 stores gain 6, which is encoded
     * as 16 again.
     */
    public void SetGainFromOffset(int offset) { this.gain = offset - gain_offset; }

    public void SetGain(float gain) { this.gain = gain; }
    public void SetGain(String gain) { this.gain = Float.valueOf(gain); }
    public float GetGain() { return gain; }
    public byte[] GetGainData(){
        int gState = DspMath.toFix(gain + gain_offset, 24L);
        byte[] buffer32 = new byte[8];
        if(channel_based){
            buffer32[0] = (byte)(channel);
        } else {
            // Uses the enum's declaration order, so reordering GAIN_CHANNELS changes the byte
            // sent.
            buffer32[0] = (byte)(id.ordinal());
        }
        buffer32[1] = (byte)0x00;
        buffer32[2] = (byte)0x00;
        buffer32[3] = (byte)0x00;
        buffer32[4] = (byte)(gState >> 0);
        buffer32[5] = (byte)(gState >> 8);
        buffer32[6] = (byte)(gState >> 16);
        buffer32[7] = (byte)(gState >> 24);

        return buffer32;
    }


}

/*
 * Checks the byte layout of each packet the app builds for the DSP: command frames, gain, EQ
 * channel and coefficient packets, crossover parts and delays. Each test builds a packet through
 * the app's own classes and decodes it with the little-endian helpers here. Filter coefficients
 * are compared against values worked out independently, such as the peaking biquad at 48 kHz.
 * RestoreFormat puts the data formats back to 24 bits after each test.
 */
package com.rentavia.AX_DSP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The packets that go over the air, built by the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest
{
    private static int Le32(byte[] b, int i)
    {
        // Masking each byte with 0xFF stops sign extension before the shifts, so {0, 0, 0x80, 7}
        // gives 0x07800000, which is 7.5 in the 24-bit fixed format.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    private static int Le16(byte[] b, int i)
    {
        // Gives an unsigned value from 0 to 65535; callers cast to short where the field is
        // signed, since -60 reads back as 65476 before the cast.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    /** A 32-bit word sent as lsw then msw, each 16 bits low byte first. */
    private static double Fixed32(byte[] b, int i)
    {
        // The high word is sign-extended by the short cast while the low word stays unsigned and
        // is shifted left one before the join; scaling by 2^30 makes a high word of 0x4000 with a
        // low word of 0 read as 1.0.
        long msw = (short) Le16(b, i + 2);
        long lsw = Le16(b, i);
        return ((msw << 16) | (lsw << 1)) / (double) (1L << 30);
    }

    @After
    public void RestoreFormat()
    {
        DspMath.SetDataFormat(24);
        new DspEqFilter().SetFilterDataFormat(24);
    }

    @Test
    public void CommandFrameIsIdLowByteFirstThenEightDataBytes()
    {
        DspCommand command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE);
        command.SetData(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        byte[] frame = command.GetCommandData();
        int id = DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE.getIdCode();
        // The 16-byte frame holds the command id low byte first, then only the first eight of the
        // ten data bytes given, then zero padding.
        assertArrayEquals(new byte[] {(byte) id, (byte) (id >> 8), 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0}, frame);
    }

    @Test
    public void CommandIdsAreDistinctAndFitSixteenBits()
    {
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (DSP_COMMANDS command : DSP_COMMANDS.values())
        {
            assertEquals(command.getIdCode() & 0xFFFF, command.getIdCode());
            ids.add(command.getIdCode());
        }
        // The set drops repeats, so its size equals the number of commands only if no two commands
        // share an id.
        assertEquals(DSP_COMMANDS.values().length, ids.size());
        assertEquals(DSP_DATA.DATA_DIAGNOSTICS.ordinal(), DSP_DATA.DATA_DIAGNOSTICS.getIdCode());
    }

    @Test
    public void GainPacketIsChannelThenGainPlusTenInFixed24()
    {
        DspGain gain = new DspGain(3);
        gain.SetGain(-2.5f);
        byte[] packet = gain.GetGainData();
        assertEquals(8, packet.length);
        assertArrayEquals(new byte[] {3, 0, 0, 0}, java.util.Arrays.copyOf(packet, 4));
        // After the channel as a 32-bit word comes the gain offset by 10 dB in 24-bit fixed form:
        // -2.5 + 10 = 7.5, and 7.5 × 2^24 = 125829120.
        assertEquals((int) (7.5 * (1 << 24)), Le32(packet, 4));
    }

    @Test
    public void EqChannelPacketCarriesBandBoostMaskAndFrequency()
    {
        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC);
        DspEqFilter filter = new DspEqFilter(9, 30, 20000f, 1f, -6f);
        filter.SetEnabled(false);
        byte[] packet = filter.GetChannelData(0x0300);
        assertEquals(16, packet.length);
        assertEquals(9, Le16(packet, 0));
        assertEquals(30, Le16(packet, 2));
        // Boost goes in tenths of a dB in one signed byte, so -6 dB reads as -60.
        assertEquals(-60, packet[4]);
        assertEquals(1, packet[5]);
        // Bytes 6 and 7 carry the argument passed to GetChannelData, low byte first.
        assertEquals(0x0300, Le16(packet, 6));
        assertEquals(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC.getIdCode(), packet[8]);
        assertEquals(43, packet[9]);
        assertEquals(20000, Le16(packet, 10));
        // The boost is repeated here as a signed 16-bit value, again in tenths.
        assertEquals(-60, (short) Le16(packet, 12));
    }

    /** Peaking biquad at 48 kHz: {A1, A2, B0, B1, B2}, feedback terms with the DSP's sign. */
    private static double[] Peaking(double f0, double q, double boost)
    {
        // ax = 10^(boost/40), so +6 dB gives about 1.413; every term is divided by a0 = 1 +
        // alpha/ax, so the leading denominator term becomes 1 and is not sent.
        double ax = Math.pow(10, boost / 40.0);
        double w = 2 * Math.PI * f0 / 48000;
        double alpha = Math.sin(w) / (2 * q);
        double a0 = 1 + alpha / ax;
        // The two feedback terms carry flipped signs, so the DSP adds A1·y[n-1] and A2·y[n-2]
        // instead of subtracting them.
        return new double[] {2 * Math.cos(w) / a0, -(1 - alpha / ax) / a0,
                (1 + alpha * ax) / a0, -2 * Math.cos(w) / a0, (1 - alpha * ax) / a0};
    }

    @Test
    public void EqFilterPacket24BitIsA1A2B0B1B2InFixed24()
    {
        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS);
        DspEqFilter filter = new DspEqFilter(0, 4, 1000f, 2f, 6f);
        filter.SetFilterDataFormat(24);
        filter.SetQ(2f);
        byte[] packet = filter.GetFilterData();
        double[] expected = Peaking(1000, 2, 6);
        assertEquals(20, packet.length);
        for (int word = 0; word < 5; word++)
        {
            // Each word, in the order A1, A2, B0, B1, B2, is the int divided by 2^24 and must
            // match the worked coefficient to within 1e-6.
            assertEquals(expected[word], Le32(packet, word * 4) / (double) (1 << 24), 1e-6);
        }
    }

    @Test
    public void EqFilterPacket32BitIsB2B1A2A1B0AsLswMsw()
    {
        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS);
        DspEqFilter filter = new DspEqFilter(0, 4, 250f, 1f, -9f);
        filter.SetFilterDataFormat(32);
        filter.SetQ(1f);
        byte[] packet = filter.GetFilterData();
        double[] c = Peaking(250, 1, -9);
        // The 32-bit layout sends the same coefficients as B2, B1, A2, A1, B0, so the expected
        // values come from worked positions 4, 3, 1, 0, 2.
        double[] expected = {c[4], c[3], c[1], c[0], c[2]};
        for (int word = 0; word < 5; word++)
        {
            assertEquals(expected[word], Fixed32(packet, word * 4), 1e-6);
        }
    }

    @Test
    public void DisabledEqFilterPassesSignalThrough()
    {
        DspEqFilter filter = new DspEqFilter(0, 0, 1000f, 1f, 12f);
        filter.SetEnabled(false);
        filter.SetFilterDataFormat(24);
        byte[] packet = filter.GetFilterData();
        double a1 = Le32(packet, 0) / (double) (1 << 24), a2 = Le32(packet, 4) / (double) (1 << 24);
        double b0 = Le32(packet, 8) / (double) (1 << 24), b1 = Le32(packet, 12) / (double) (1 << 24);
        double b2 = Le32(packet, 16) / (double) (1 << 24);
        // With the packet's sign convention the gain at DC is (B0+B1+B2)/(1-A1-A2); a value of 1
        // together with B0 = 1 shows the disabled filter leaves the signal unchanged despite the
        // 12 dB boost given.
        assertEquals(1.0, (b0 + b1 + b2) / (1 - a1 - a2), 1e-3);
        assertEquals(1.0, b0, 1e-6);
    }

    @Test
    public void CrossoverIsSentInThreePartsWithHeaderAndSections()
    {
        DspCrossover crossover = new DspCrossover(2, CROSSOVER_TYPES.CROSSOVER_BAND_PASS, 80, 3000);
        crossover.SetSlope(48);
        crossover.SetFilterDataFormat(24);
        byte[] part0 = crossover.GetCrossoverData(0);
        byte[] part1 = crossover.GetCrossoverData(1);
        byte[] part2 = crossover.GetCrossoverData(2);
        assertEquals(20, part0.length);
        assertEquals(20, part1.length);
        assertEquals(8, part2.length);
        // The 8-byte header holds channel, type, low corner 80 and high corner 3000 (each low byte
        // first), then a slope byte of 4 for the 48 dB slope.
        assertArrayEquals(new byte[] {2, (byte) CROSSOVER_TYPES.CROSSOVER_BAND_PASS.ordinal(), 80, 0, (byte) 3000, (byte) (3000 >> 8), 4, 0},
                java.util.Arrays.copyOf(part0, 8));
        double one = 1 << 24;
        // Low pass (its corner is the band's top): A1, A2, B0 in part 0, B1, B2 in part 1.
        double lpA1 = Le32(part0, 8) / one, lpA2 = Le32(part0, 12) / one, lpB0 = Le32(part0, 16) / one;
        double lpB1 = Le32(part1, 0) / one, lpB2 = Le32(part1, 4) / one;
        assertEquals(1.0, (lpB0 + lpB1 + lpB2) / (1 - lpA1 - lpA2), 1e-3);
        // High pass: A1, A2, B0 in part 1, B1, B2 in part 2; it passes nothing at DC.
        double hpB0 = Le32(part1, 16) / one, hpB1 = Le32(part2, 0) / one, hpB2 = Le32(part2, 4) / one;
        assertEquals(0.0, hpB0 + hpB1 + hpB2, 1e-6);
        // The low pass A1 matches a section with Q = 1/√2 at 3000 Hz: alpha = sin(w)/(2·0.7071) =
        // sin(w)/√2, and A1 = 2cos(w)/(1 + alpha).
        assertEquals(2 * Math.cos(2 * Math.PI * 3000 / 48000) / (1 + Math.sin(2 * Math.PI * 3000 / 48000) / Math.sqrt(2)), lpA1, 1e-6);
    }

    @Test
    public void Crossover32BitCarriesTheSameSectionsAsLswMsw()
    {
        DspCrossover crossover = new DspCrossover(0, CROSSOVER_TYPES.CROSSOVER_LOW_PASS, 120, 5000);
        crossover.SetSlope(12);
        crossover.SetFilterDataFormat(32);
        byte[] part0 = crossover.GetCrossoverData(0);
        byte[] part1 = crossover.GetCrossoverData(1);
        // Slope 12 gives a slope byte of 1, where slope 48 gave 4 in the test above.
        assertEquals(1, part0[6]);
        // Low pass B2, B1, A2 in part 0, A1, B0 in part 1.
        double b2 = Fixed32(part0, 8), b1 = Fixed32(part0, 12), a2 = Fixed32(part0, 16);
        double a1 = Fixed32(part1, 0), b0 = Fixed32(part1, 4);
        assertEquals(1.0, (b0 + b1 + b2) / (1 - a1 - a2), 1e-3);
    }

    @Test
    public void DelayPacketIsOneByteInchesPerChannel()
    {
        DspDelay_X delay = new DspDelay_X();
        delay.SetDistance(0, 12);
        delay.SetDistance(9, 99);
        delay.SetDistance(4, -3);
        // Each of the ten channels takes one byte in channel order; unset channels stay 0, and the
        // negative distance given for channel 4 also comes out as 0.
        assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 0, 0, 0, 0, 99}, delay.GetDelayData());
    }
}

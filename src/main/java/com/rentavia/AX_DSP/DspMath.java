/*
 * Converts between doubles and signed fixed-point ints and multiplies fixed-point values. All
 * static methods share FIXED_POINT and ONE, which SetDataFormat changes. Example with 24 bits:
 * toFix(0.5) = 8388608, and mul(8388608, 8388608) = 2^46 >> 24 = 4194304, which is 0.25.
 */
package com.rentavia.AX_DSP;

public class DspMath {

    private static int FIXED_POINT = 24;
    private static long ONE = (1L << 24);

    /**
     * Changes the format for every later call in the process; call it before converting values
     * that should use the new format.
     */
    public static void SetDataFormat(int number_of_fixed) {
        FIXED_POINT = number_of_fixed;
        ONE = 1L << number_of_fixed;
    }

    public static int mul(int x, int y) {
        // The product is taken in 64 bits so the high bits survive until the shift.
        return (int) (((long)x * (long)y) >> FIXED_POINT);
    }

    public static int toFix(double x) {
        return (int) (x * ONE);
    }

    // little-endian 4 bytes to int
    public static int toFix(byte[] data) {
        return (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff);
    }

    public static int toFix(double x, long number_of_fixed) {
        return (int) (x * (1L << (int) number_of_fixed));
    }

    public static int intVal(int x) {
        return x >> FIXED_POINT;
    }

    public static double doubleVal(int x) {
        return (double) x / ONE;
    }

    public static float floatVal(int x) {
        return (float) x / ONE;
    }

    static class fixed32 {
        int msw;
        int lsw;

        fixed32(double x) {
            long int64;
            // Example: x = 1.0 gives int64 = 2^30, msw = 16384 and lsw = 0.
            int64 = (long) (x * ((long)1 << (long)30)); // scale by 2^30
            msw = (int) (int64 >> 16);
            // lsw holds only the low 16 bits, shifted right by one, so it is at most 0x7fff.
            lsw = (int) ((int64 & 0xffff) >> 1);
        }

        int GetMsb() {
            return msw;
        }

        int GetLsb() {
            return lsw;
        }
    }
}

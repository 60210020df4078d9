/*
 * Holds ten per-channel delay distances and sends each as a single byte in channel order.
 * SetDistance clamps negative values to 0; the array constructor copies values unchanged.
 */
package com.rentavia.AX_DSP;

public class DspDelay_X
{
    private int[] delayDistance;

    public DspDelay_X()
	{
        delayDistance = new int[10];
	}

    public DspDelay_X(int[] dd)
    {
        // Copies the first ten entries of dd; an array shorter than ten throws
        // ArrayIndexOutOfBoundsException.
        delayDistance = new int[10];
        for (int i=0; i<delayDistance.length; i++)
        {
            delayDistance[i] = dd[i];
        }
    }

	public void SetDistance(int channel, int d)
	{
		// channel must be 0-9, or the array access throws.
		delayDistance[channel] = Math.max(0, d);
	}

    public byte[] GetDelayData()
    {
        byte[] data = new byte[10];

        for (int i=0; i<delayDistance.length; i++)
        {
            // Only the low 8 bits survive the cast, so 300 is sent as 44.
            data[i]= (byte) delayDistance[i];
        }

        return data;
    }

    //simple in place sort
    private void SortDelays(int[][] data, int col)
    {
        boolean swapped;
        int[] temp;
        int i, n;

        n = data.length;
        do
        {
            swapped = false;
            for (i=1; i<n; i++)
            {
                if (data[i-1][col] > data[i][col])
                {
                    temp = data[i-1];
                    data[i-1] = data[i];
                    data[i] = temp;

                    swapped = true;
                }
            }
            n = n-1;
        } while (swapped);
    }
}

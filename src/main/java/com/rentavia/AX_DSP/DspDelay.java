/*
 * Turns five speaker distances into per-channel sample delays that align every speaker with the
 * farthest one, then packs the delays and the raw distances into one 20-byte message. Setters and
 * the constructor clamp negative distances to zero. GetDelayData converts inches to counts and
 * sorts the channels by delay to find the largest. It subtracts each delay from that largest,
 * sorts back into channel order and caps every delay at MAX_DELAY_COUNTS.
 */
package com.rentavia.AX_DSP;

public class DspDelay
{
    static final int MAX_DELAY_INCHES = 107;
    /**
     * Cap per channel, in delay counts, applied just before each delay is packed.
     */
    private static final int MAX_DELAY_COUNTS = 384;
    private static final int DELAY_COUNTS_PER_FOOT = 43;


 	private int left_front_distance, right_front_distance;
    private int left_rear_distance, right_rear_distance;
	private int sub_woofer_distance;
	
	public DspDelay()
	{
	}

    public DspDelay(int lf, int rf, int lr, int rr, int sw)
    {
        // Negative distances are stored as 0, so every derived delay starts non-negative.
        left_front_distance = Math.max(0, lf);
        right_front_distance = Math.max(0, rf);
        left_rear_distance = Math.max(0, lr);
        right_rear_distance = Math.max(0, rr);
        sub_woofer_distance = Math.max(0, sw);
    }

	public void SetLeftFrontDistance(int d)
	{
		left_front_distance = Math.max(0, d);
	}

    public void SetRightFrontDistance(int d)
    {
        right_front_distance = Math.max(0, d);
    }

    public void SetLeftRearDistance(int d)
    {
        left_rear_distance = Math.max(0, d);
    }

    public void SetRightRearDistance(int d)
    {
        right_rear_distance = Math.max(0, d);
    }

    public byte[] GetDelayData()
   {
       int i;
       byte[] data = new byte[20];

       //convert distances to delay number of 48KHz samples
       int left_front = left_front_distance * DELAY_COUNTS_PER_FOOT/12;
       // Distances are in inches; multiplying before dividing by 12 truncates only once. 60 inches
       // gives 2580/12 = 215 counts and 100 inches gives 358.
       int right_front = right_front_distance * DELAY_COUNTS_PER_FOOT/12;
       int left_rear = left_rear_distance * DELAY_COUNTS_PER_FOOT/12;
       int right_rear = right_rear_distance * DELAY_COUNTS_PER_FOOT/12;
       int sub_woofer = sub_woofer_distance * DELAY_COUNTS_PER_FOOT/12;

       //table of [channel][delay]
       int[][] delay_table = new int[5][2];
       // Column 0 keeps the channel number so each delay can be put back in channel order after
       // the sorts.
       delay_table[0][0] = 0;
       delay_table[0][1] = left_front;
       delay_table[1][0] = 1;
       delay_table[1][1] = right_front;
       delay_table[2][0] = 2;
       delay_table[2][1] = left_rear;
       delay_table[3][0] = 3;
       delay_table[3][1] = right_rear;
       delay_table[4][0] = 4;
       delay_table[4][1] = sub_woofer;

       //sort by distance so largest number last
       SortDelays(delay_table, 1);//1 = delay

       //make each delay relative to the farthest speaker
       int largest_delay = delay_table[4][1];
       // largest_delay is read before the loop because the loop rewrites row 4 first. With LF at
       // 60 in (215) and RF at 100 in (358), and the others 0, LF gets 143, RF gets 0, and LR, RR
       // and sub get 358.
       for (i=4; i>=0; i--)
       {
           delay_table[i][1] = largest_delay - delay_table[i][1];
       }

    //sort resulting array by table column so can output data in table order
       SortDelays(delay_table, 0);//0 = table

       //limit max total delay
       delay_table[0][1] = Math.min(delay_table[0][1], MAX_DELAY_COUNTS);
       // Bytes 0-9 hold the five capped delays in channel order, each low byte first.
       data[0] = (byte) delay_table[0][1];
       data[1] = (byte) (delay_table[0][1] >> 8);
       delay_table[1][1] = Math.min(delay_table[1][1], MAX_DELAY_COUNTS);
       data[2] = (byte) delay_table[1][1];
       data[3] = (byte) (delay_table[1][1] >> 8);
       delay_table[2][1] = Math.min(delay_table[2][1], MAX_DELAY_COUNTS);
       data[4] = (byte) delay_table[2][1];
       data[5] = (byte) (delay_table[2][1] >> 8);
       delay_table[3][1] = Math.min(delay_table[3][1], MAX_DELAY_COUNTS);
       data[6] = (byte) delay_table[3][1];
       data[7] = (byte) (delay_table[3][1] >> 8);
       delay_table[4][1] = Math.min(delay_table[4][1], MAX_DELAY_COUNTS);
       data[8] = (byte) delay_table[4][1];
       data[9] = (byte) (delay_table[4][1] >> 8);

       //pack delay distance info into 20 byte reply message
       data[10] = (byte) (left_front_distance);
       // Bytes 10-19 hold the stored distances, not the delays, as 16-bit low-byte-first values.
       data[11] = (byte) (left_front_distance >> 8);
       data[12] = (byte) (right_front_distance);
       data[13] = (byte) (right_front_distance >> 8);
       data[14] = (byte) (left_rear_distance);
       data[15] = (byte) (left_rear_distance >> 8);
       data[16] = (byte) (right_rear_distance);
       data[17] = (byte) (right_rear_distance >> 8);
       data[18] = (byte) (sub_woofer_distance);
       data[19] = (byte) (sub_woofer_distance >> 8);

       return data;
   }

    //simple in place sort
    private void SortDelays(int[][] data, int col)
    {
        // Bubble sort that swaps whole rows so each channel stays with its delay. Each pass moves
        // the largest unsorted value to the end, so n shrinks by one per pass; a pass with no swap
        // ends the loop. The strict > keeps equal values in their order.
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

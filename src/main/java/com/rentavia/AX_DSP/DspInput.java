/*
 * Holds one output channel's speaker location as a SPEAKER_POSITIONS constant and turns it into a
 * display name, an abbreviation or its numeric id. Both string tables are indexed by the
 * constant's value, so the enum and the two arrays must stay in the same order.
 */
package com.rentavia.AX_DSP;

/**
 * The speaker location of one output channel. The spinner position, the enum's ordinal
 * and value are the same number.
 */
public class DspInput
{
    /**
     * Values run 0..13 and equal the ordinals, so values()[n] in SetSpeakerPosition gives back the
     * constant whose value is n.
     */
    enum SPEAKER_POSITIONS
    {
        NOT_USED(0),
        FRONT_LEFT(1),
        FRONT_RIGHT(2),
        FRONT_LEFT_TWEETER(3),
        FRONT_RIGHT_TWEETER(4),
        FRONT_LEFT_MIDRANGE(5),
        FRONT_RIGHT_MIDRANGE(6),
        FRONT_LEFT_WOOFER(7),
        FRONT_RIGHT_WOOFER(8),
        CENTER(9),
        REAR_LEFT(10),
        REAR_RIGHT(11),
        SUBWOOFER(12),
        MAX_VALUE(13);

        public final int value;

        private SPEAKER_POSITIONS(final int newVal)
        {
            value = newVal;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /**
     * Thirteen entries, for values 0 through 12; value 9, for example, gives "Center".
     */
    static String[] strNames = {"Not Used",
                                "Front Left", "Front Right",
                                "Front Left Tweeter", "Front Right Tweeter",
                                "Front Left Midrange", "Front Right Midrange",
                                "Front Left Woofer", "Front Right Woofer",
                                "Center", "Rear Left", "Rear Right", "Subwoofer"};

    /**
     * Same indexing and length as strNames; value 12 gives "SUB".
     */
    private static String[] strAbbreviations = {"--",
                                                "FL", "FR",
                                                "FLT", "FRT",
                                                "FLM", "FRM",
                                                "FLW", "FRW",
                                                "CTR", "RL", "RR", "SUB"};

    /**
     * Refers to the same array object as DspGroup.strGroups, not a copy.
     */
    static String[] strGroups = DspGroup.strGroups;

    SPEAKER_POSITIONS position;

    DspInput(SPEAKER_POSITIONS pos)
    {
        position = pos;
    }

    public int GetPosition()
    {
        return position.GetValue();
    }

    /**
     * A pos outside 0..13 throws ArrayIndexOutOfBoundsException.
     */
    public void SetSpeakerPosition(int pos)
    {
        position = SPEAKER_POSITIONS.values()[pos];
    }

    /**
     * Only NOT_USED, value 0, counts as unused.
     */
    public boolean LocationIsUsed()
    {
        return (position != SPEAKER_POSITIONS.NOT_USED);
    }

    public String GetLocationName()
    {
        return strNames[position.GetValue()];
    }

    public String GetPositionAbbreviation()
    {
        return strAbbreviations[position.GetValue()];
    }

    /**
     * Returns the same number as GetPosition.
     */
    public int GetSpeakerLocationId()
    {
        return position.GetValue();
    }
}

/*
 * Tracks one channel group as a master channel, -1 when there is none, and a bit mask of slaves in
 * which bit n means channel n. The first channel added becomes master and later ones become
 * slaves. Group 0 accepts no members through AddChannel and answers false to the master and slave
 * checks.
 */
package com.rentavia.AX_DSP;

public class DspGroup {
	int groupID = 0;
	private int master_channel = -1;
	private int slaveMask = 0;

	static String[] strGroups = {"None", "Front", "Left Front", "Right Front", "Rear", "Left Rear", "Right Rear", "All"};
	/**
	 * Follows the table length, 8 here.
	 */
	static final int maxNumberGroups = strGroups.length;

	DspGroup(int id) {
        groupID = id;
		master_channel = -1;
        slaveMask = 0;
    }

	DspGroup(int id, int master_channel) {
		groupID = id;
		this.master_channel = master_channel;
        slaveMask = 0;
	}

    /// add member to group: if no master, make master, else slave
    public boolean AddChannel(int channel) {
		boolean success = true;

		// Only channels 0 to 9 in a non-zero group are added, and true means the channel is master
		// afterwards: on an empty group AddChannel(2) makes 2 master and returns true, then
		// AddChannel(5) sets bit 0x20 and returns false.
		if(        groupID > 0 &&      channel >= 0 &&      channel < 10) {
			if(master_channel == -1)                master_channel = channel;
			else {
				if(channel != master_channel){
                    slaveMask |= (1 << channel);
				}
			}
		}
		if(channel != master_channel) success = false;
		
		return success;
	}


	public boolean ForceMaster(int channel){
		master_channel = channel;
		return true;
	}


	public void ForceSlave(int channel) {
        // Sets the bit with no range check, even for the master channel.
        slaveMask |= (1 << channel);
	}

    /// clears the master and moves every slave back to group 0
	public boolean Reset(IGroupInterface intf) {
		master_channel = -1;
		// Limits the walk to channels 0 to 9; the do-while tests bit 0 at least once and ends with
		// slaveMask 0, so a mask of 0b10100 calls SetGroup(0, 2) then SetGroup(0, 4).
		slaveMask &= 1023;
        int ii = 0;
        do  {
			if((slaveMask & 1) != 0) {
                intf.SetGroup(0, ii);
            }
            ii++;
            slaveMask >>= 1;
        } while (slaveMask != 0);

		return true;
	}

    /// remove all channels
    public boolean Reset() {
        master_channel = -1;
        slaveMask = 0;
        return true;
    }

    public boolean ChannelIsMaster(int channel) {
        boolean success = false;
        if( groupID > 0) {
            if( master_channel == channel)
                success = true;
        }
        return success;
    }

   /// removes channel, resets if master
	public boolean RemoveChannel(int channel, IGroupInterface intf){
         boolean success = false;
         if( groupID > 0) {
            if( master_channel >= 0  &&  channel == master_channel) {
                // Removing the master dissolves the group and returns every slave to group 0
                // through intf.
                Reset(intf);
            }
            else {
                slaveMask = (slaveMask & ~(1 << channel));
            }
            success = true;
        }
        return success;
    }

    /// remove slave
    public boolean RemoveSlave(int channel) {
        boolean success = false;
        if( master_channel >= 0  &&  channel != master_channel) {
            slaveMask = (slaveMask & ~(1 << channel));
            success = true;
        }
        return success;
    }

	public boolean ChannelIsSlave(int channel) {
		boolean success = false;
		if(       groupID > 0) {
		    if (((1 << channel) & slaveMask) > 0) {
                success = true;
            }
        }
		return success;
	}

	/// slave is in group
	public boolean SlaveIsInGroup(int channel){
		boolean success = false;
		if( groupID > 0) {
			if( master_channel >= 0  &&  channel != master_channel) {
                if (((1 << channel) & slaveMask) > 0) {
                    success = true;
                }
            }
		}

		return success;
	}
	
	int GetMasterChannel(){
        return(master_channel);
    }
    public int  GetSlaveMask(){return(slaveMask);}
  
}

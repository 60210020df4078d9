package com.rentavia.AX_DSP;

public interface IGroupInterface
{
	/**
	 * Puts a channel into the group with this index.
	 */
	public void SetGroup(int group_index, int channel);
}

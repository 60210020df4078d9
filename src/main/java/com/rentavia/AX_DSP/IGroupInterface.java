package com.rentavia.AX_DSP;

public interface IGroupInterface
{
	/**
	 * Assigns a group by its row and column index.
	 */
	public void SetGroup(int group_row, int group_col);
}

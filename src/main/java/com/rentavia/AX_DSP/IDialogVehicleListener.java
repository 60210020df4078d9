package com.rentavia.AX_DSP;

public interface IDialogVehicleListener
{
	/**
	 * Receives make, model, year bounds and a cancel flag from the vehicle dialog.
	 */
	public void onApplyClick(String make, String model, boolean cancel, int top_year, int bottom_year);
}

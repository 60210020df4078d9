package com.rentavia.AX_DSP;

public interface IDialogVehicleListener
{
	/**
	 * Receives the chosen make and model, whether the vehicle has an OE amp, its vehicle id (with
	 * the amp bit) and its model id from the vehicle dialog.
	 */
	public void onApplyClick(String make, String model, boolean has_oe_amp, int vehicle_id, int model_id);
}

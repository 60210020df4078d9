/*
 * Callback passing a dialog's confirm choice as one boolean.
 */
package com.rentavia.AX_DSP;

public interface IDialogConfirmListener
{
	public void onDialogConfirmClick(boolean confirmed);
}

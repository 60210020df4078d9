/*
 * Callback handing back the numeric keypad dialog's response as text.
 */
package com.rentavia.AX_DSP;

public interface IDialogNumericKeypadListener
{
   public void onDialogNumericKeypadClick(String keypad_response);
}

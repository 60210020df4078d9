package com.rentavia.AX_DSP;

public interface IDialogEqTypeListener
{
   /**
    * Receives the selected EQ_TYPE together with the dialog's canceled flag.
    */
   public void onDialogEqTypeClick(EQ_TYPE eq_type, boolean canceled);
}

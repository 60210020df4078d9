package com.rentavia.AX_DSP;

public interface IDialogEqTypeListener
{
   /**
    * Receives the selected EQ_TYPE and whether OK was pressed.
    */
   public void onDialogEqTypeClick(EQ_TYPE eq_type, boolean ok_pressed);
}

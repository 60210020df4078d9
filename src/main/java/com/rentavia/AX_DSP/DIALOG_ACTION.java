/*
 * Three plain constants for a dialog's outcome: cancel, save or recall.
 */
package com.rentavia.AX_DSP;

enum DIALOG_ACTION
{
    DIALOG_ACTION_CANCEL,
    DIALOG_ACTION_SAVE,
    DIALOG_ACTION_RECALL
}

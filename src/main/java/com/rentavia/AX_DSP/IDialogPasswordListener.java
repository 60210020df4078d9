/*
 * Package-private callback passing a status flag and the entered password.
 */
package com.rentavia.AX_DSP;

interface IDialogPasswordListener
{
	public void onPasswordDialogClick(boolean status, String password);
}

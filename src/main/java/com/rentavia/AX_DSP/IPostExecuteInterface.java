/*
 * Callback without arguments, called once a task has finished executing.
 */
package com.rentavia.AX_DSP;

public interface IPostExecuteInterface
{
	public void onPostExecute();
}

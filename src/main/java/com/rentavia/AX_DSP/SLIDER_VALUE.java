/*
 * Picks which of the two slider thumbs a call reads or sets.
 */
package com.rentavia.AX_DSP;

enum SLIDER_VALUE
{
	SLIDER_LOWER

	, SLIDER_UPPER

}

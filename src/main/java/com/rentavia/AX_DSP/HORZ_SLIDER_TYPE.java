package com.rentavia.AX_DSP;

/**
 * Which part of the two-thumb slider's bar is active and which thumbs are shown.
 */
enum HORZ_SLIDER_TYPE
{
    HORZ_SLIDER_FULL,
    HORZ_SLIDER_BETWEEN,
    HORZ_SLIDER_LEFT,
    HORZ_SLIDER_RIGHT
}

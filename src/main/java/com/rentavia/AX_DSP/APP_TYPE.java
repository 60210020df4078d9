/*
 * Lists four application variants as plain constants with no fields.
 */
package com.rentavia.AX_DSP;

enum APP_TYPE
{
    APP_TYPE_AX,
    APP_TYPE_BC,
    APP_TYPE_AX_M,
    APP_TYPE_AX_E
}

/*
 * Two connection modes as plain constants with no fields.
 */
package com.rentavia.AX_DSP;

enum CONNECTION_TYPE
{
    CONNECT_NORMAL,
    CONNECT_PASSWORD_VALIDATE
}

/*
 * Names the two equalizer modes, graphic and parametric, visible only inside this package.
 */
package com.rentavia.AX_DSP;

enum EQ_TYPE {
    EQ_GRAPHIC,
    EQ_PARAMETRIC
}

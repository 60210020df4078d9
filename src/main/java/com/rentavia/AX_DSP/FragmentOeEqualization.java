/*
 * Shows the equalization screen by inflating its layout and has no other behaviour beyond what it
 * inherits from CScreenNavigation.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentOeEqualization  extends CScreenNavigation {
    //------------------------------------------------------------------------------------------------
    // Fragment Interface
    //------------------------------------------------------------------------------------------------
    public static FragmentOeEqualization newInstance() {
        return new FragmentOeEqualization();
    }

    //------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false keeps the view detached, leaving the fragment framework to add it to
        // container.
        View rootView = inflater.inflate(R.layout.layout_oe_equalization, container, false);
        return rootView;
    }
}

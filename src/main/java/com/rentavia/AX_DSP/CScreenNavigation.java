/*
 * Fragment base that stores one navigation button id, set and read through plain accessors; it
 * starts at zero.
 */
package com.rentavia.AX_DSP;

import androidx.fragment.app.Fragment;

public class CScreenNavigation extends Fragment
{
    private int nav_button_id;

    public void SetNavigationButton(int nav_button_id_)
    {
        nav_button_id = nav_button_id_;
    }
    public int GetNavigationButton()
    {
        return nav_button_id;
    }
}

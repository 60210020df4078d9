/*
 * Runs the app under Robolectric through Phone and checks that it opens on the instruction screen
 * with only the buttons that need no device enabled, and that every navigation screen and dialog
 * builds a view. Start gives each test a fresh Phone and MainActivity, and Stop closes them. The
 * screen test first counts the CScreenNavigation fragments already attached, then attaches four
 * more. The dialog test passes each dialog through Show, which opens, checks and dismisses it in
 * turn.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app starts on the phone, and every screen and dialog inflates its layout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Both are created anew before each test; activity is the one returned by phone.Launch.
     */
    private Phone phone;
    private MainActivity activity;

    @Before
    public void Start()
    {
        phone = new Phone();
        activity = phone.Launch();
    }

    @After
    public void Stop()
    {
        phone.Close();
    }

    @Test
    public void StartsOnTheInstructionScreenWithOnlyTheDeviceFreeButtonsEnabled()
    {
        assertEquals("FragmentInstruction", phone.VisibleScreen());
        // Each button id also serves as the assertion message, so a failure names the button.
        for (String free : new String[] {"navButtonInstruct", "navButtonConnection", "navButtonConfig"})
        {
            assertTrue(free, phone.Find(free).isEnabled());
        }
        for (String needs_device : new String[] {"navButtonInputs", "navButtonCrossover", "navButtonLevels", "navButtonEqAdjust", "navButtonDelayAdjust"})
        {
            assertFalse(needs_device, phone.Find(needs_device).isEnabled());
        }
        assertEquals("Not Connected", phone.Text("textConnectionStatus"));
    }

    @Test
    public void EveryScreenInflatesItsLayout()
    {
        int screens = 0;
        // Only fragments attached at launch are counted here; exactly 10 of them must be
        // CScreenNavigation screens, and each must already have a view.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof CScreenNavigation)
            {
                assertNotNull(fragment.getClass().getSimpleName(), fragment.getView());
                screens++;
            }
        }
        assertEquals(10, screens);
        // These four are created here and attached with commitNow to R.id.main_content, and their
        // views are checked only after Phone.Settle(50).
        for (CScreenNavigation other : new CScreenNavigation[] {FragmentInputs.newInstance(), FragmentDelayAdjustInput.newInstance(),
                FragmentOeDelayReading.newInstance(), FragmentOeEqualization.newInstance()})
        {
            activity.getSupportFragmentManager().beginTransaction().add(R.id.main_content, other).commitNow();
            phone.Settle(50);
            assertNotNull(other.getClass().getSimpleName(), other.getView());
        }
    }

    /**
     * Shows one dialog with its simple class name as tag and checks that its Dialog exists, is
     * showing and has a shown decor view. It then dismisses the dialog and settles again; a null
     * args or target is passed on unchanged.
     */
    private void Show(AppCompatDialogFragment dialog, Fragment target, Bundle args)
    {
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 0);
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        phone.Settle(100);
        assertTrue(dialog.getClass().getSimpleName(), dialog.getDialog() != null && dialog.getDialog().isShowing());
        View root = dialog.getDialog().getWindow().getDecorView();
        assertTrue(root.isShown());
        dialog.dismiss();
        phone.Settle(50);
    }

    @Test
    public void EveryDialogInflatesItsLayout()
    {
        // One bundle carries the keys for every dialog that takes arguments, and each of those
        // dialogs is given the whole set.
        Bundle args = new Bundle();
        args.putString("title", "Title");
        args.putString("message", "Message");
        args.putString("deny", "No");
        args.putString("confirm", "Yes");
        args.putString("TITLE", "Progress");
        args.putString("TIME", "5");
        args.putString("manufacturer", " General");
        args.putString("model", "All Vehicles");
        Show(new DialogAlert(), activity.mConfigurationFragment, args);
        Show(new DialogConfirm(), activity.mConfigurationFragment, args);
        Show(new DialogPassword(), activity.mConfigurationFragment, args);
        Show(DialogEqType.newInstance(EQ_TYPE.EQ_GRAPHIC), activity.mConfigurationFragment, null);
        Show(DialogFileSave.newInstance(), activity.mConfigurationFragment, null);
        Show(DialogFileRecall.newInstance(), activity.mConfigurationFragment, null);
        Show(new DialogAbout(), activity.mConfigurationFragment, null);
        Show(new DialogDiagnostics(), activity.mConfigurationFragment, null);
        Show(new DialogVehicleSelect(), activity.mConfigurationFragment, args);
        // The two progress dialogs are shown with no target fragment.
        Show(new DialogProgress(), null, args);
        Show(new DialogProgressCountUpDown(), null, args);
        // newInstance builds the keypad's own arguments; passing them back through Show sets that
        // same bundle again.
        AppCompatDialogFragment keypad = DialogNumericKeypad.newInstance("12", 99, 0, 0);
        Show(keypad, activity.mDelayAdjust_X_Fragment, keypad.getArguments());
    }
}

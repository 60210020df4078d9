/*
 * Drives the numeric keypad through a simulated phone under Robolectric, pressing views by their
 * id strings and checking both the keypad's text and the values the device object ends up holding.
 * Start builds a fresh Phone for each test and Stop closes it. Connect has to run before any
 * screen is opened. Go presses each tap in turn and settles after each one, so every UI update
 * lands before the next tap. The tests cover unsigned whole-number delays, signed parametric gain
 * with one decimal, a Q entry that needs a nonzero value before Enter, and the sign key toggling
 * back to plus.
 */
package com.rentavia.AX_DSP;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The numeric keypad as the delay and parametric EQ screens open it. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest
{
    private Phone phone;

    @Before
    public void Start()
    {
        phone = new Phone();
    }

    @After
    public void Stop()
    {
        phone.Close();
    }

    private void Connect()
    {
        phone.Launch();
        assertTrue(phone.Connect());
    }

    private void Go(String... taps)
    {
        for (String tap : taps)
        {
            phone.Press(tap);
            phone.Settle(50);
        }
    }

    private String Text(String id)
    {
        return ((TextView) phone.Find(id)).getText().toString();
    }

    /**
     * A missing or rejected id counts as hidden instead of failing the test, because Find throws
     * IllegalArgumentException for it.
     */
    private boolean Shown(String id)
    {
        try
        {
            return phone.Find(id).getVisibility() == View.VISIBLE;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    @Test
    public void DelayKeypadTakesDigitsBackspaceClearCancelAndEnter()
    {
        Connect();
        Go("navButtonDelayAdjust", "editDelayValue_1");
        // The delay keypad takes unsigned whole numbers only, so its decimal and sign keys must
        // both be hidden.
        assertFalse(Shown("button_decimal_point") || Shown("button_plus_minus"));
        // Typing 1, 2, 3 leaves "23": once two digits are in, each new digit pushes out the oldest
        // one.
        Go("button_1", "button_2", "button_3");
        assertEquals("23", Text("textData"));
        Go("button_backspace");
        assertEquals("2", Text("textData"));
        Go("button_backspace");
        // Backspacing the last digit leaves "0", never an empty field.
        assertEquals("0", Text("textData"));
        Go("button_7", "button_clear");
        assertEquals("0", Text("textData"));
        Go("button_5", "button_cancel");
        // Cancel closes the keypad and keeps the field's earlier "0" rather than the typed 5.
        assertFalse(Shown("textData"));
        assertEquals("0", Text("editDelayValue_1"));
        Go("editDelayValue_1", "button_6", "button_enter");
        assertEquals("6", Text("editDelayValue_1"));
        assertEquals(6, phone.device.delay[0]);
    }

    @Test
    public void ParametricKeypadsKeepTheSignAndDecimalsWithinTheRange()
    {
        // This is set on the device before Connect, so the app reads the parametric EQ type when
        // it connects.
        phone.device.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal();
        Connect();
        Go("navButtonEqAdjust", "textParamGain_1");
        assertEquals("Range: -18.0 \u2014 18.0", Text("textRange"));
        Go("button_plus_minus", "button_5", "button_2");
        assertEquals("-5.2", Text("textData"));
        Go("button_backspace");
        assertEquals("-5.", Text("textData"));
        Go("button_5", "button_enter");
        // The entered -5.5 is stored as -55, so parametric gain is kept in tenths.
        assertEquals(-55, phone.device.paraGain[0][0]);

        Go("textParamGain_1", "button_backspace", "button_backspace", "button_backspace", "button_backspace");
        assertEquals("0", Text("textData"));
        Go("button_cancel");
        // Four backspaces bring "-5.5" down to "0", and Cancel leaves the stored -55 unchanged.
        assertEquals(-55, phone.device.paraGain[0][0]);

        Go("textParamQ_1", "button_clear");
        // After Clear the Q entry is 0, and Enter stays disabled until a digit is typed.
        assertFalse(phone.Find("button_enter").isEnabled());
        Go("button_2");
        assertTrue(phone.Find("button_enter").isEnabled());
        Go("button_enter");
        // A Q of 2 is stored as 20, which is also in tenths.
        assertEquals(20, phone.device.paraQ[0][0]);

        Go("textChannelGain", "button_plus_minus", "button_3");
        assertEquals("-3", Text("textData"));
        Go("button_backspace", "button_backspace");
        // Backspacing "-3" twice gives a plain "0" with no sign, so the next sign press has to set
        // minus again, giving -4.
        assertEquals("0", Text("textData"));
        Go("button_plus_minus", "button_4", "button_enter");
        assertEquals(-4f, phone.device.gain[0], 0.01f);
    }

    @Test
    public void SignKeyTurnsNegativeZeroBackToPlus()
    {
        phone.device.eqType = EQ_TYPE.EQ_PARAMETRIC.ordinal();
        Connect();
        Go("navButtonEqAdjust", "textChannelGain", "button_plus_minus", "button_plus_minus", "button_4");
        // Pressing the sign key twice shows an explicit "+" rather than no sign.
        assertEquals("+4", Text("textData"));
        Go("button_enter", "textParamGain_1", "button_plus_minus", "button_plus_minus", "button_5");
        // On the one-decimal gain field a single 5 shows as "+0.5". The earlier channel gain entry
        // (+4) was stored by Enter, and nothing here changes it.
        assertEquals("+0.5", Text("textData"));
        assertEquals(4f, phone.device.gain[0], 0.01f);
    }
}

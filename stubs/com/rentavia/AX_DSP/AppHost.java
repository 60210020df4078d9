package com.rentavia.AX_DSP;

/*
 * The README's start (not part of the app): launches the app under Robolectric on a stand-in
 * phone (Phone), then presses the views listed in -Dtaps, in order. After each press it prints
 * the connection status, the alert line and the visible screen, and saves a PNG of the screen
 * under target/start/.
 */

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
    @Test
    public void Start() throws Exception
    {
        Phone phone = new Phone();
        phone.Launch();
        long settle = Long.getLong("settle", 1500);
        String taps = System.getProperty("taps", "");
        int step = 0;
        Report(phone, step, "start");
        for (String tap : taps.split(","))
        {
            if (tap.trim().isEmpty())
            {
                continue;
            }
            step++;
            try
            {
                phone.Press(tap.trim());
            }
            catch (RuntimeException e)
            {
                System.out.println("[host] press '" + tap + "' failed: " + e);
            }
            phone.Settle(settle);
            Report(phone, step, tap.trim());
        }
        phone.Close();
    }

    private void Report(Phone phone, int step, String tap) throws Exception
    {
        File png = new File("target/start", String.format("%02d-%s.png", step, tap.replaceAll("[^A-Za-z0-9_.-]", "_")));
        phone.Screenshot(png);
        System.out.println("[host] " + step + " " + tap
                + " | status: " + phone.Text("textConnectionStatus")
                + " | alert: " + phone.Text("textAlerts")
                + " | screen: " + phone.VisibleScreen()
                + " | " + png);
    }
}

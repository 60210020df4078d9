/*
 * Drives MainActivity under Robolectric. The constructor resets static state, forces Bluetooth and
 * GPS on and binds the real services, and only then is Launch called. After that, Press, Find and
 * Text act on views found across the shown window roots, topmost first. Settle has to run between
 * steps so that work posted to the main looper gets done.
 */
package com.rentavia.AX_DSP;

/*
 * Stand-in for the phone that hosts the app (not part of the app): runs MainActivity under
 * Robolectric as a phone would - Bluetooth and location on, the app's services bound, the
 * permission prompts answered "allow" - and presses views the way a user does. Used by AppHost
 * (the README's start) and by the tests.
 */

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone
{
    public final Application app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final List<android.app.Service> services = new ArrayList<>();
    public AxDsp device;

    public Phone()
    {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        FreshProcess();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BindRealService(BleScannerService.class);
        BindRealService(DspService.class);
        device = AxDsp.Install(app);
        if (!"off".equals(System.getProperty("ftp")))
        {
            VehicleListServer.Start(app);
        }
    }

    /** The app starts as in a new process: what an earlier run left in static fields is reset. */
    private static void FreshProcess()
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleScannerService.class, "mClients", new LinkedList<Messenger>());
        ReflectionHelpers.setStaticField(BleScannerService.class, "mState", BleScannerService.State.UNKNOWN);
        ReflectionHelpers.setStaticField(MainActivity.class, "ax_dsp_type", AX_DSP_TYPE.AX_DSP_420);
        ReflectionHelpers.setStaticField(MainActivity.class, "app_type", APP_TYPE.APP_TYPE_AX);
        ReflectionHelpers.setStaticField(MainActivity.class, "filter_is_32bit", false);
        DspMath.SetDataFormat(24);
        new DspEqFilter().SetFilterDataFormat(24);
    }

    private void BindRealService(Class<? extends android.app.Service> service_class)
    {
        Intent intent = new Intent(app, service_class);
        android.app.Service service = Robolectric.buildService(service_class, intent).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service_class), service.onBind(intent));
    }

    /** Launches the app and allows each permission that it asks for. */
    public MainActivity Launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Settle(500);
        ShadowActivity shadow_activity = shadowOf(activity);
        for (android.app.Dialog explanation : new ArrayList<>(ShadowDialog.getShownDialogs()))
        {
            if (explanation instanceof android.app.AlertDialog && explanation.isShowing())
            {
                ((android.app.AlertDialog) explanation).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                Settle(100);
            }
            ShadowActivity.PermissionsRequest request = shadow_activity.getLastRequestedPermission();
            ShadowActivity.IntentForResult prompt = shadow_activity.getNextStartedActivityForResult();
            if (request != null && prompt != null && !IsGranted(request.requestedPermissions))
            {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                Intent allowed = new Intent();
                allowed.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions);
                // A new int array is all zeros, which equals PERMISSION_GRANTED, so every
                // requested permission comes back granted.
                allowed.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
                shadow_activity.receiveResult(prompt.intent, android.app.Activity.RESULT_OK, allowed);
                Settle(100);
            }
        }
        Settle(1000);
        return activity;
    }

    private boolean IsGranted(String[] permissions)
    {
        for (String permission : permissions)
        {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper, its clock kept with the wall clock, while the app's threads run. */
    public void Settle(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
            // Unlike a real phone, the main looper's clock moves only here, in 20 ms steps matched
            // by real sleeps, so delayed posts run no sooner than the wall clock allows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, for at most max_millis; returns whether it held. */
    public boolean SettleUntil(java.util.function.BooleanSupplier condition, long max_millis)
    {
        long end = System.currentTimeMillis() + max_millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Settle(50);
        }
        return true;
    }

    /** Scans from the connection screen, taps the amplifier and waits until its settings are read. */
    public boolean Connect()
    {
        int reads = device.Received(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE).size();
        Press("navButtonConnection");
        Settle(100);
        Press("buttonScan");
        Settle(200);
        Press("listDevices:0");
        return SettleUntil(() -> activity.Connected() && activity.findViewById(R.id.navButtonInputs).isEnabled()
                && device.Received(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE).size() > reads && !activity.GetIsReading(), 30000);
    }

    /** Window roots, the activity first and the topmost last. */
    public List<View> Roots()
    {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames())
        {
            View root = wmg.getRootView(name);
            if (root != null && root.isShown())
            {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The view with this id name (an app id, or "android:name"), looked for in the topmost window first. */
    public View Find(String id_name)
    {
        int id = IdOf(id_name);
        List<View> roots = Roots();
        for (int i = roots.size() - 1; i >= 0; i--)
        {
            View view = FindShown(roots.get(i), id);
            if (view != null)
            {
                return view;
            }
        }
        throw new IllegalArgumentException("No view '" + id_name + "' is shown");
    }

    private View FindShown(View view, int id)
    {
        if (view.getId() == id && view.isShown())
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = FindShown(group.getChildAt(i), id);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    public int IdOf(String id_name)
    {
        int id = id_name.startsWith("android:")
                ? app.getResources().getIdentifier(id_name.substring(8), "id", "android")
                : app.getResources().getIdentifier(id_name, "id", app.getPackageName());
        if (id == 0)
        {
            throw new IllegalArgumentException("Unknown id '" + id_name + "'");
        }
        return id;
    }

    /**
     * One press: "id" taps it, "id:N" picks row or item N of a list or spinner, "id=text" types
     * text, "id@F" touches a slider at fraction F of its length (from the left, or from the
     * bottom of an upright slider), "id@F@Y" at fraction Y across it (from the top).
     */
    public void Press(String spec)
    {
        int at = spec.indexOf('@');
        int eq = spec.indexOf('=');
        int colon = spec.lastIndexOf(':');
        if (eq > 0)
        {
            TextView text = (TextView) Find(spec.substring(0, eq));
            text.requestFocus();
            // Text is set in one call, with no key events or input method, so listeners see a
            // single change rather than one per typed character.
            text.setText(spec.substring(eq + 1));
            if (text instanceof EditText)
            {
                ((EditText) text).setSelection(text.getText().length());
            }
        }
        else if (at > 0)
        {
            String[] parts = spec.substring(at + 1).split("@");
            Touch(Find(spec.substring(0, at)), Float.parseFloat(parts[0]), parts.length > 1 ? Float.parseFloat(parts[1]) : 0.5f);
        }
        else if (colon > 0 && !spec.startsWith("android:") || colon > 8)
        {
            Pick(Find(spec.substring(0, colon)), Integer.parseInt(spec.substring(colon + 1)));
        }
        else
        {
            View view = Find(spec);
            if (!view.performClick() && !(view instanceof android.widget.CompoundButton))
            {
                throw new IllegalStateException("'" + spec + "' did not take the tap");
            }
        }
    }

    private void Pick(View view, int position)
    {
        if (!(view instanceof AdapterView))
        {
            List<View> roots = Roots();
            view = roots.get(roots.size() - 1);
            while (view instanceof ViewGroup && !(view instanceof AdapterView))
            {
                view = ((ViewGroup) view).getChildAt(0);
            }
        }
        if (view instanceof Spinner)
        {
            ((Spinner) view).setSelection(position);
        }
        else
        {
            AdapterView<?> list = (AdapterView<?>) view;
            if (list instanceof AbsListView)
            {
                ((AbsListView) list).setSelection(position);
            }
            // The row passed to the click is built fresh by the adapter rather than being the row
            // on screen, so a listener that changes the clicked view does not change what is
            // shown.
            View row = list.getAdapter().getView(position, null, list);
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
    }

    private void Touch(View slider, float along, float across)
    {
        boolean upright = slider.getHeight() > slider.getWidth();
        float x = upright ? across * slider.getWidth() : along * slider.getWidth();
        float y = upright ? (1f - along) * slider.getHeight() : across * slider.getHeight();
        long down = SystemClock.uptimeMillis();
        // All three events share one point, so the slider jumps to that spot without any drag
        // between positions, unlike a finger.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
        {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            slider.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    public String Text(String id_name)
    {
        View view = activity.findViewById(IdOf(id_name));
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    /** The class of the screen shown in main_content. */
    public String VisibleScreen()
    {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof CScreenNavigation && fragment.isVisible())
            {
                return fragment.getClass().getSimpleName();
            }
        }
        return "";
    }

    /** Saves the screen, the activity with each open dialog drawn over it, as a PNG. */
    public void Screenshot(File file) throws java.io.IOException
    {
        List<View> roots = Roots();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : roots)
        {
            if (root == decor || root.getWidth() == 0)
            {
                continue;
            }
            canvas.drawARGB(96, 0, 0, 0);
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0] > 0 ? location[0] : (decor.getWidth() - root.getWidth()) / 2f,
                    location[1] > 0 ? location[1] : (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void Close()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
            // a task of the closed app that still runs sees it unconnected and ends, as it would
            // with its process
            activity.SetConnected(false);
        }
    }
}

/*
 * Dialog fragment that shows device, app, vehicle and DSP details taken from the hosting
 * MainActivity and its DspService. onCreateView inflates the layout and caches the views and the
 * service, and onActivityCreated then fills the text. The activity must therefore be a
 * MainActivity whose dspService and vehicleTypeFile are set. Vehicle and DSP details appear only
 * while connected, and then five taps on the vehicle block open a DialogDiagnostics that shares
 * the same DspService. The vehicle data version comes from pull-parsing the first version tag of
 * the activity's vehicle type stream.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DialogAbout extends AppCompatDialogFragment implements View.OnClickListener
{
	private TextView about_device;
	private TextView about_app;
	private TextView about_386;
	private TextView about_vehicle;
	private TextView vehicle_file_version;
	private Button button_ok;
	private LinearLayout layoutVehicleInfo;
	/**
	 * Counts taps on the vehicle block; it resets when diagnostics open or when visibility
	 * changes.
	 */
	private int info_text_clicks = 0;
	private MainActivity mainActivity;
    private DspService dspService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.layout_about, container, false);

		about_device = view.findViewById(R.id.about_device);
		about_app = view.findViewById(R.id.about_app);
		about_386 = view.findViewById(R.id.about_386);
		about_vehicle = view.findViewById(R.id.about_vehicle);
        vehicle_file_version = view.findViewById(R.id.textVehicleFileVersion);
		button_ok = view.findViewById(R.id.buttonOK);
		button_ok.setOnClickListener(this);
		layoutVehicleInfo = view.findViewById(R.id.layoutVehicleInfo);
        // Read once here, so later changes to the activity's field are not seen by this dialog.
        dspService = ((MainActivity) getActivity()).dspService;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Context appcontext = getActivity().getApplicationContext();

		String osname = "";
		String rel = Build.VERSION.RELEASE;
		int v = 0;
		// Only the major part is kept, so "8.1" gives 8 and "11" gives 11; Integer.valueOf throws
		// on a release string that is not numeric.
		int idx = Build.VERSION.RELEASE.indexOf(".");
		if(idx >= 0)
			rel = Build.VERSION.RELEASE.substring(0, idx);
		v = Integer.valueOf(rel);

		// Releases 5 to 9 index OS_NAMES, so 8 gives index 3, "Oreo". Release 10 and above become
		// one character, so 10 gives char 81, "Q". Release 4 and below leave the name empty.
		if(v > 4)
		{
			if (v <= 9)
				osname = OS_NAMES[v -5];	//Devices 5.0 and above
			else
				osname = new String(Character.toChars(v + 71));	//future devices
		}

		String info = "Model: " + android.os.Build.MANUFACTURER + "  " +
				android.os.Build.MODEL + "\nOS: " + Build.VERSION.RELEASE + " - " + osname +
				"\nSDK: " + Build.VERSION.SDK_INT + "\nDisplay: " + GetScreenSize() +
				"\n    Dimens: " + Integer.toString(metrics.widthPixels) + "W x " +
				Integer.toString(metrics.heightPixels) + "H" + "\n    Density: " + getDensityName(appcontext) +
				" - Dpi: " + Integer.toString((int) metrics.xdpi) + "W x " +
				Integer.toString((int) metrics.ydpi) + "H";
		about_device.setText(info);

        VehicleTypeFile vehicleTypeFile = mainActivity.vehicleTypeFile;
        info = "Name: " + getString(R.string.app_name) + "\nVersion: " + getVersionName();
		info += "\nSDK: " + BuildConfig.COMPILE_SDK_VERSION;
        info += "\nVehicle Data Version: " + GetVersionString();
        info += "\nUpdated: " + vehicleTypeFile.GetVehicleFileDateTime();
		about_app.setText(info);

		// When not connected, a fixed notice is shown and the tap listener is removed, so
		// diagnostics cannot open.
		if(((MainActivity)getActivity()).Connected()) {
			String vehicle_type = ((MainActivity) getActivity()).GetVehicleManufacturerString();
			String vehicle_model = ((MainActivity) getActivity()).GetVehicleModelString();
			int vehicle_id = ((MainActivity) getActivity()).GetVehicleID();
			int model_id = ((MainActivity) getActivity()).GetModelID();
			boolean has_oe_amp = ((MainActivity) getActivity()).GetVehicleHasOE_Amp();
			info = "Type: " + vehicle_type + " " + vehicle_model + " (" + Integer.toString(vehicle_id) + "-" + Integer.toString(model_id) + ")";
			info += "\nHas OE Amp: " + (has_oe_amp ? "Yes" : "No");
			about_vehicle.setText(info);
			layoutVehicleInfo.setOnClickListener(this);

            info = "Model - Address: " + mainActivity.GetDeviceName() + "\nVersion: " + dspService.GetAxdspSoftwareVersion();
            // The filter width label comes from a static MainActivity flag and reads 32 or 24.
            info += "\nFilter: " + ((MainActivity.FilterIs32Bit()) ? "32" : "24");
            info += "\nBLE\n    HW Version: " + dspService.GetBleHardwareVersion() + "\n    FW Version: " + dspService.GetBleFirmwareVersion();
			about_386.setText(info);
			Log.i("***** ABOUT 386: ", info);
		}
		else
		{
			about_vehicle.setText("Not Connected to an AX-DSP");
			layoutVehicleInfo.setOnClickListener(null);
			about_386.setText("Not Connected to an AX-DSP");
		}

		// The temperature is only logged, never shown in the dialog.
		float temperature = cpuTemperature();
		Log.i("CPU Temp", Float.toString(temperature));
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		// Hiding or showing the dialog restarts the five-tap count.
		info_text_clicks = 0;
	}

	public static float cpuTemperature()
	{
		Process process;
		try
		{
			// Runs cat as a separate process on a relative path, and the value read is divided by
			// 1000, so 45000 gives 45.0. An empty read returns 51.0, and any failure, including
			// text that is not a number, returns 0.0.
			process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
			process.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			if(line != null)
			{
				return Float.parseFloat(line) / 1000.0f;
			}
			else
				return  51.0f;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return 0.0f;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the vehicle block and the OK button register this listener; other ids are ignored.
		if(v.getId() == layoutVehicleInfo.getId())
		{
			info_text_clicks++;
			// The fifth tap opens diagnostics as a non-cancelable dialog targeting this fragment,
			// then the count restarts.
			if(info_text_clicks >= 5)
			{
				DialogDiagnostics diagDialog = new DialogDiagnostics();
                diagDialog.SetDspService(dspService);
				diagDialog.setCancelable(false);
				diagDialog.setTargetFragment(this, 0);
				diagDialog.show(getFragmentManager(), "Diagnostics");
				info_text_clicks = 0;
			}
		}
		else if(v.getId() == button_ok.getId())
		{
			dismiss();
		}
	}

	private String GetScreenSize()
	{
		String size_name = "";

		// Determine screen size
		switch (mainActivity.GetScreenSizeInt())
		{
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				size_name = "Large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				size_name = "Normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				size_name = "Small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				size_name = "X-Large";
				break;
			default:
				size_name = "?";
				break;
		}
		return size_name;
	}

	private String getVersionName()
	{
		String packageName = getActivity().getPackageName();

		try
		{
			return getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An empty version is shown if the package lookup fails.
			return "";
		}
	}

	private static String getDensityName(Context ctx)
	{
		float density = ctx.getResources().getDisplayMetrics().density;
		// Thresholds are checked from the highest down, so the first one met wins: density 2.625
		// gives xhdpi and 0.75 gives ldpi.
		if (density >= 4.0)
		{
			return "xxxhdpi";
		}
		if (density >= 3.0)
		{
			return "xxhdpi";
		}
		if (density >= 2.0)
		{
			return "xhdpi";
		}
		if (density >= 1.5)
		{
			return "hdpi";
		}
		if (density >= 1.0)
		{
			return "mdpi";
		}
		return "ldpi";
	}

	private String GetVersionString()
	{
		// Stays "0.0" when the stream is null, when no version tag exists or when parsing fails. A
		// missing attribute shows as "null".
		String val = "0.0";
		try
		{
			InputStream stream = ((MainActivity)getActivity()).GetVehicleTypeStream();
			if(stream != null)
			{
				XmlPullParser parser = CreateParser(stream);
				if(parser != null)
				{
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						if (eventType == XmlPullParser.START_TAG)
						{
							String name = parser.getName();
							// Stops at the first opening "version" tag; e.g. major 3 and minor 12
							// give "3.12".
							if (name.equals("version"))
							{
								String major_ver = parser.getAttributeValue(null, "major");
								String minor_ver = parser.getAttributeValue(null, "minor");
								val = major_ver + "." + minor_ver;
								break;
							}
						}
						eventType = parser.next();
					}
					// Reached whether or not a version tag was found, since the break only leaves
					// the loop.
					stream.close();
				}
			}
		}
		catch (IOException | XmlPullParserException e)
		{
			e.printStackTrace();
		}

		return val;
	}


	private static XmlPullParser CreateParser(InputStream stream) throws XmlPullParserException
	{
		XmlPullParser parser = null;

		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		parser = factory.newPullParser();

		// A null encoding lets the parser detect the encoding from the stream itself.
		if(parser != null)
			parser.setInput(stream, null);

		return parser;
	}

	/**
	 * Indexed by major release minus 5, so the names must stay in order from release 5 to 9.
	 */
	private final String[] OS_NAMES =
		{
			"Lollipop",
			"Marshmallow",
			"Nougat",
			"Oreo",
			"Pie"
		};
}

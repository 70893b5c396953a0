/*
 * Gathers facts about the running device: CPU vendor text, emulator signs in build properties,
 * light-sensor presence, telephony identifiers, MAC addresses and display metrics. The static
 * helpers need no instance. The instance methods share the Context and TelephonyManager captured
 * by the constructor. getDeviceKey and getImsi read telephony identifiers only when
 * READ_PHONE_STATE is granted, and they prepend getVersionPrefix, which pads ApiConfig.APP_ID to
 * three characters.
 */
package app.image;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import app.config.ApiConfig;
import permission.PermissionUtils;

public class DeviceInfo {

	public Context context;
	public TelephonyManager telephony;

	public DeviceInfo(Context context) {
		this.context = context;
		this.telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns if this device is a x86 system device or not.
	 *
	 * @return True if x86 cpu, else false.
	 */
	public static boolean isX86Cpu() {
		// readCpuInfo already lowercases its text, so these lowercase vendor names match any
		// capitalization. If the read fails the text is empty and the result is false.
		String cpuInfo = DeviceInfo.readCpuInfo();
		return cpuInfo.contains("intel") || cpuInfo.contains("amd");
	}

	private String getVersionPrefix() {
		// Ids "7" and "8" get no prefix. Other ids are left-padded with zeros to three characters:
		// "5" becomes "005", "42" becomes "042", and "123" or anything longer is unchanged.
		if (ApiConfig.APP_ID.equals("7") || ApiConfig.APP_ID.equals("8")) {
			return "";
		} else if (ApiConfig.APP_ID.length() < 2) {
			return "00" + ApiConfig.APP_ID;
		} else if (ApiConfig.APP_ID.length() < 3) {
			return "0" + ApiConfig.APP_ID;
		} else {
			return "" + ApiConfig.APP_ID;
		}
	}

	/**
	 * Returns null when no interface is named wlan0 or enumeration throws, and returns "" when
	 * wlan0 has no hardware address.
	 */
	private String getWifiMac() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A and
					// 0x1B give "0A:1B:" before the trailing colon is dropped.
					res1.append(String.format("%02X:", b));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns if this devices is an emulator or not.
	 *
	 * @return True if emulator, else false.
	 */
	public static boolean isEmulator() {
		// A single match is enough. Because && binds tighter than ||, brand and device must both
		// start with "generic" for that pair to count.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.toLowerCase().contains("vbox")
				|| Build.FINGERPRINT.toLowerCase().contains("test-keys")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
				|| "google_sdk".equals(Build.PRODUCT);
	}

	/**
	 * Reads the cpu information.
	 *
	 * @return Returns the cpu info.
	 */
	public static String readCpuInfo() {
		// Runs cat on /proc/cpuinfo in a child process and joins the output lines with no
		// separator, then lowercases them. On IOException the empty starting value is returned.
		String result = "";
		try {
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			Process process = new ProcessBuilder(args).start();

			StringBuffer sb = new StringBuffer();
			String readLine;
			BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
			while ((readLine = responseReader.readLine()) != null) {
				sb.append(readLine);
			}
			responseReader.close();
			result = sb.toString().toLowerCase();
		} catch (IOException ex) {
			return result;
		}
		return result;
	}

	/**
	 * Determines whether the device has or doesn't have a light sensor.
	 *
	 * @param context A reference to the Android context.
	 *
	 * @return True if the device has no light sensor, false if it has one.
	 */
	public static Boolean lacksLightSensor(Context context) {
		// getDefaultSensor returns null when the device has no light sensor, and that case is
		// reported as true.
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (lightSensor == null) {
			return true;
		} else {
			return false;
		}
	}

	public String getNullImsc() {
		return "imsc_null";
	}

	public String getAndroidId() {
		return Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public String getModel() {
		return Build.MODEL;
	}

	/**
	 * Uses the telephony device id when the permission allows it, and falls back to the Android id
	 * when that value is null, empty or "unknown". If the Android id is also null, string
	 * concatenation gives the prefix followed by "null".
	 */
	@SuppressLint("SimpleDateFormat")
	public String getDeviceKey() {
		String id = null;
		if (PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE})) {
			id = this.telephony.getDeviceId();
		}
		if (id == null || id.length() == 0 || id.equals("unknown")) {
			id = getAndroidId();
		}
		id = getVersionPrefix() + id;
		return id;
	}

	public String getImsi() {
		// A non-empty ApiConfig.EMPTY_TEXT overrides the subscriber id and is returned as is.
		if (!ApiConfig.EMPTY_TEXT.equals("")) {
			return ApiConfig.EMPTY_TEXT;
		} else {
			String id = null;
			if (PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE})) {
				id = this.telephony.getSubscriberId();
			}
			// There is no fallback here, unlike getDeviceKey: a missing or "unknown" subscriber id
			// gives "" with no prefix.
			if (id == null || id.length() == 0 || id.equals("unknown")) {
				return "";
			} else {
				return getVersionPrefix() + id;
			}
		}
	}

	public String getMccMnc() {
		String mccmnc = "";
		String str = this.telephony.getNetworkOperator();
		// The network operator string starts with the three-digit mobile country code, and only
		// that part is kept. With no network (no SIM, airplane mode) it is empty and "" is returned.
		if (str.length() >= 3) {
			mccmnc = str.substring(0, 3);
		}
		return mccmnc;
	}

	public String getPhoneNumber() {
		return this.telephony.getLine1Number();
	}

	public String getModelNoSpace() {
		// Spaces become underscores, so a model "A B" gives "A_B".
		return Build.MODEL.replace(" ", "_");
	}

	public String getSimOperator() {
		String simOperator = this.telephony.getSimOperator();
		if (TextUtils.isEmpty(simOperator.toString())) {
			simOperator = "";
		}
		return simOperator;
	}

	public String getSimSerial() {
		return this.telephony.getSimSerialNumber();
	}

	public String getMacAddress() {
		// The connection info is read first, and then Wi-Fi is turned on if it is off. The MAC
		// comes from that earlier read, and null is returned when the read gave no info.
		WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (!wifi.isWifiEnabled()) {
			wifi.setWifiEnabled(true);
		}
		if (info == null) {
			return null;
		}
		return info.getMacAddress();
	}

	public static DisplayMetrics getDisplayMetrics(Context cx) {
		// A null context falls back to the system Resources instead of the app's.
		Resources mResources = cx == null ? Resources.getSystem() : cx.getResources();
		return mResources.getDisplayMetrics();
	}

}

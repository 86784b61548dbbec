/*
 * Stateless helpers that read the phone's state: package version, Bluetooth name and address,
 * whether location is on, API level checks, display type, and a decoder for zero-terminated byte
 * buffers. Failures are logged and turned into defaults (0, "", false or -1) rather than thrown.
 */
package com.galdalor.screenrecorder.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.view.Display;

import com.galdalor.screenrecorder.ctrl.SGLog;

import java.nio.charset.StandardCharsets;

/**
 * Small helpers on the phone's state: app version, Bluetooth name and address, location, displays.
 */
public class Utils {

    /**
     * The text up to the first 0 byte; "" for null.
     */
    public static String byteToString(byte[] data) {
        if (data == null) {
            return "";
        }
        int end = 0;
        // Stops at the first 0 byte or at the array's end: {0x61, 0x62, 0, 0x63} gives "ab", and
        // an array with no 0 byte is decoded whole as UTF-8.
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // On NameNotFoundException null is returned, which getVersionCode turns into 0 and
            // getVersionName into "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            SGLog.exception(e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getPhoneBTName() {
        try {
            // The default adapter is null on phones without Bluetooth; a SecurityException, as
            // when the Bluetooth permission is not granted, also gives "".
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String name = adapter == null ? null : adapter.getName();
            return name == null ? "" : name;
        } catch (SecurityException e) {
            SGLog.exception(e);
            return "";
        }
    }

    /**
     * The phone's Bluetooth address as "AA:BB:CC:DD:EE:FF", or "" when unknown.
     */
    public static String getPhoneBTAddressMac() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String mac = adapter == null ? null : adapter.getAddress();
            // Upper-cased so that an address such as "aa:bb:cc:dd:ee:ff" reads as in the pattern
            // above.
            return mac == null ? "" : mac.toUpperCase();
        } catch (SecurityException e) {
            SGLog.exception(e);
            return "";
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // From Android P the single location switch is read; before that, location counts as on if
        // either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean gpsIsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider, so with just network location on this returns false while
        // isLocationEnabled returns true.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * The display's type through the hidden Display.getType(), or -1 where it can't be read.
     */
    public static int getDisplayType(Display display) {
        try {
            // getType is not public API, so it is looked up by name; a missing method, a null
            // display or a non-integer result all end in the catch and give -1.
            return (Integer) Display.class.getMethod("getType").invoke(display);
        } catch (Exception e) {
            SGLog.exception(e);
            return -1;
        }
    }
}

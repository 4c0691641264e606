/*
 * Gathers device, SIM, network and screen details into public string fields when built from an
 * Activity. getMapParams then turns them into a map keyed by field name. The constructor reads the
 * telephony, connectivity, Wi-Fi and display services, and works out the physical screen size from
 * pixel counts and the display's dpi. getMapParams finds the fields by reflection, so any field
 * added to this class becomes a map key with exactly the field's name.
 */
package com.ralviren.brucha.registration;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterInfo {
    public String device_serial;
    public String imei;
    public String model;
    public String phone_number;
    public String sim_operator;
    public String android_version;
    public String diagonal_inch;
    public String width_pix;
    public String height_pix;
    public String width_inch;
    public String height_inch;
    public String ip_address;
    public String mac_address;
    public String network_operator;
    public String language;
    public String manufakturer;
    public String density;
    public String dpi;
    public RegisterInfo(Activity activity) {

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty line number is stored as "Unknown" rather than left empty, so it still
        // appears in getMapParams.
        String phone_number = telephonyManager.getLine1Number();
        if (TextUtils.isEmpty(phone_number)) {
            phone_number = "Unknown";
        }

        String ip_address;
        String mac_address;
        String network_operator;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A mobile connection, or none at all, takes this branch. Every other network type is read
        // through WifiManager and reported as "Wifi".
        if(activeNetwork == null || activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE)
        {

            // On mobile or with no connection, addresses come from Utils rather than WifiManager.
            // The MAC address is still read for the "wlan0" interface.
            ip_address = Utils.getIPAddress(true);
            mac_address = Utils.getMACAddress("wlan0");
            network_operator = telephonyManager.getNetworkOperatorName();
        } else {
            WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // Formatter.formatIpAddress turns the packed int IPv4 address into dotted text.
            ip_address = Formatter.formatIpAddress(wifiMan.getConnectionInfo().getIpAddress());
            mac_address = wifiMan.getConnectionInfo().getMacAddress();
            network_operator = "Wifi";
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Each branch below assigns both values, so the zero start values never reach the fields.
        int width = 0;
        int height = 0;
        // From API 17, getRealMetrics gives the full panel size, including areas taken by system
        // bars. Older levels fall back to other getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            width = realMetrics.widthPixels;
            height = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Raw size getters are hidden on these API levels, so call them reflectively
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");

                width = (Integer) getRawWidth.invoke(display);
                height = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                // If the reflective lookup or call fails, the plain size getters are used instead.
                width = display.getWidth();
                height = display.getHeight();
            }
        }
        else
        {
            width = display.getWidth();
            height = display.getHeight();
        }

        // This second read, through getMetrics, supplies only density, xdpi, ydpi and densityDpi.
        // The pixel sizes still come from the branch above.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // Physical size is pixels divided by dots per inch. For example, 1080 px at an xdpi of 420
        // gives about 2.57 in.
        double widthInches = (double) width / dm.xdpi;
        double heightInches = (double) height / dm.ydpi;
        // The int divided by the float dpi is a float division, so nothing is truncated. For
        // 1080x1920 at 420 dpi on both axes, the squares are 6.61 and 20.90, and the diagonal is
        // sqrt(27.51) ≈ 5.245.
        double widthSquared = Math.pow(width / dm.xdpi, 2);
        double heightSquared = Math.pow(height / dm.ydpi, 2);
        double screenInches = Math.sqrt(widthSquared + heightSquared);


        device_serial = Build.SERIAL;
        imei = telephonyManager.getDeviceId();
        model = Build.MODEL;
        manufakturer = Build.MANUFACTURER;
        this.phone_number = phone_number;
        sim_operator = telephonyManager.getSimOperatorName();
        android_version = Build.VERSION.RELEASE;
        // The "##.##" pattern keeps at most two decimals and drops trailing zeros, so 5.245 is
        // formatted as "5.25". The decimal separator follows the default locale, for example
        // "5,25".
        diagonal_inch = new DecimalFormat("##.##").format(screenInches);
        width_inch = new DecimalFormat("##.##").format(widthInches);
        height_inch = new DecimalFormat("##.##").format(heightInches);
        width_pix = String.valueOf(width);
        height_pix = String.valueOf(height);
        this.density = String.valueOf(density);
        // The dpi value is stored with a " dpi" suffix, for example "420 dpi".
        dpi = String.valueOf(dm.densityDpi) + " dpi";
        this.network_operator = network_operator;

        this.ip_address = ip_address;
        this.mac_address = mac_address;
        language = Locale.getDefault().getLanguage();
    }

    /**
     * Only non-null, non-empty values are added. The cast to String holds because every declared
     * field here is a String. getDeclaredFields covers only this class, not superclasses, and
     * HashMap gives no key order.
     */
    public Map<String, String> getMapParams() {
        Map<String, String> res = new HashMap<>();
        for (Field f: getClass().getDeclaredFields()) {
            try {
                String s;
                if ((s=(String) f.get(this)) != null && !s.isEmpty()) {
                    res.put(f.getName(), s);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}

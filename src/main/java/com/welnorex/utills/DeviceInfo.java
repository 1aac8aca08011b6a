/*
 * Singleton, holding the application context, that supplies device details. These are an
 * identifier made of "1_", an encrypted Android ID and "_NULL", plus the app's language code,
 * Google Play services availability and the app's version name. The encrypted Android ID is
 * computed once per process and cached in a static field. After that, every call returns the same
 * string, including the "NULL" stored after an encryption failure.
 */
package com.welnorex.utills;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welnorex.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

public class DeviceInfo {
	private Context context;
	
    /**
     * Serial part of the device id, always "NULL"
     */
    private static String deviceSerial = "";
    /**
     * Cached encrypted Android ID
     */
    private static String cachedAndroidId = "";

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile DeviceInfo instance ;
    private DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Get an instance of DeviceInfo class. This is singleton class
     * @return DeviceInfo
     */
    public static DeviceInfo getInstance(final Context context) {
        if(instance == null){
            synchronized (DeviceInfo.class){
                if(instance == null){
                    // Stores the application context, not the caller's, so the long-lived
                    // singleton holds no reference to an Activity.
                    instance = new DeviceInfo(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Get the encrypted Android ID
     * @return String encrypted Android ID, or "NULL" if encryption fails
     */
    private String getAndroidId(final Context context) {
        // An empty cache means not yet computed; any other stored value is returned without a new
        // lookup or encryption.
        if (cachedAndroidId.equals("")) {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                cachedAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (cachedAndroidId == null ||
                        cachedAndroidId.startsWith("0000000000000") ||
                        cachedAndroidId.equals("")) {
                    cachedAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } else {
                cachedAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            try {
                cachedAndroidId = AesCipher.encrypt(cachedAndroidId, context.getString(R.string.aes256key));
            }
            catch (Exception e) {
                e.printStackTrace();
                cachedAndroidId = "NULL";
            }
        }

        return cachedAndroidId;
    }

    /**
     * Serial part of the device id.
     * @return always "NULL"
     */
    private String getSerial(final Context context) {
          deviceSerial = "NULL";

        return deviceSerial;
    }

    /**
     * On API 23 and later this returns an empty string unless READ_PHONE_STATE is granted;
     * otherwise the result has the form "1_" + encrypted ID + "_NULL".
     */
    public String getDeviceId() {
        String rtn = "";
        if(Build.VERSION.SDK_INT >= 23) {
            if(context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return rtn;
            } else {
                rtn = "1_"+ getAndroidId(context) +"_"+ getSerial(context);
            }
        } else {
            rtn = "1_"+ getAndroidId(context) +"_"+ getSerial(context);
        }

        return rtn;
    }

    /**
     * Get current language code
     * @return
     */
    public String getLanguage()
    {
        // Examples of the mapping: "ja_JP" gives "jp", "zh_CN" gives "cn", "zh_TW" gives "zh" and
        // "en_US" gives "en". Bare "zh" and "ja" become "cn" and "jp", and other bare codes pass
        // through unchanged.
        String lan = Locale.getDefault().toString();
        // Japanese [jp], 中文 China [cn], 中文 Taiwan [zh]
        Logger.log("system lan : " + lan);
        if(lan.contains("_")) {
            String[] locale_array = lan.split("_");
            // Locale.toString() appends a script as "_#Hans", so "zh_TW_#Hans" still maps to "cn".
            boolean hans = lan.toLowerCase(Locale.US).contains("#hans");
            if(locale_array[0].equals("ja"))
                lan = "jp";
            else if(locale_array[0].startsWith("zh")) {
                //zh-Hans는 간화자를 사용하고 zh-Hant는 번체자를 사용합니다.
                if(locale_array[1].toLowerCase(Locale.US).startsWith("cn") || hans) {
                    lan = "cn";
                } else {
                    lan = "zh";
                }
            } else {
                lan = locale_array[0];
            }
        } else if(lan.equals("zh")) {
            lan = "cn";
        } else if(lan.equals("ja")) {
            lan = "jp";
        }
        Logger.log("Language = " + lan);
        return lan;
    }

    public boolean isGooglePlayAvailable()
    {
        // Only ConnectionResult.SUCCESS counts, so missing, disabled or outdated Play services all
        // report false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public String getVersionName() {
        String appVersion;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }

        return appVersion;
    }


}

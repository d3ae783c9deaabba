/*
 * Holds the server endpoint URLs, the ad format names and the timeouts, plus helpers that read
 * device and app state for requests. There are two sets of endpoints, and the mutable selected*
 * fields start out as the fallback set. The app key and test mode are read and written through
 * synchronized accessors. Network type, carrier, encoded package name and foreground state are
 * each computed fresh on every call from system services.
 */
package com.admixer.common;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.admixer.common.command.HttpCommand;

import java.util.List;

public class Constants {

    /**
     * Each endpoint is built by appending a path to its host string at class initialisation, so
     * changing a host later does not update the URLs already built from it.
     */
    public static String primaryHost = "http://server2.adplatform.example:25846";
    public static String mediaConfUrl = primaryHost + "/sdk/media_conf";
    public static String logUrl = primaryHost + "/sdk/log";
    public static String gaUrl = primaryHost + "/sdk/ga";
    public static String adRequestUrl = primaryHost + "/sdk/ad_req";
    public static String impressionUrl = primaryHost + "/sdk/hads_imp";
    public static String clickUrl = primaryHost + "/sdk/hads_click";


    public static String fallbackHost = "http://server.adplatform.example";
    public static String fallbackMediaConfUrl = fallbackHost + "/sdk/media_conf";
    public static String fallbackLogUrl = fallbackHost + "/sdk/log";
    public static String fallbackGaUrl = "https://server.adplatform.example/sdk/ga";
    /**
     * Unlike the other fallback URLs, the ad request URL adds an explicit port, and the GA URL is
     * written out in full with https.
     */
    public static String fallbackAdRequestUrl = fallbackHost + ":10303/sdk/ad_req";
    public static String fallbackImpressionUrl = fallbackHost + "/sdk/hads_imp";
    public static String fallbackClickUrl = fallbackHost + "/sdk/hads_click";

    /**
     * Static fields initialise in textual order, so the fallback fields must stay declared above
     * these for the copies to be non-null.
     */
    public static String selectedMediaConfUrl = fallbackMediaConfUrl;
    public static String selectedLogUrl = fallbackLogUrl;
    public static String selectedGaUrl = fallbackGaUrl;
    public static String selectedAdRequestUrl = fallbackAdRequestUrl;
    public static String selectedImpressionUrl = fallbackImpressionUrl;
    public static String selectedClickUrl = fallbackClickUrl;


    public static final String ADFORMAT_BANNER = "banner";
    public static final String ADFORMAT_NATIVE = "native";
    public static final String ADFORMAT_VIDEO = "video";

    public static String getSdkDir(Context ctx) { return ctx.getFilesDir().getAbsolutePath() + "/" + "admixer"; }
    /**
     * The file name is the last path segment of the selected media conf URL, so a URL ending in
     * "/sdk/media_conf" maps to "<files dir>/admixer/media_conf".
     */
    public static String getMediaConfFile(Context ctx) { return getSdkDir(ctx) + "/" + Constants.selectedMediaConfUrl.substring(Constants.selectedMediaConfUrl.lastIndexOf('/') + 1); }


    static String appKey;
    static boolean testMode;

    public static long timeoutMillis = 20000L;
    /**
     * In milliseconds: 20000 is 20 seconds and 300000 is 5 minutes.
     */
    public static int intervalMillis = 300000;
    public static int shortTimeoutMillis = 20000;


    /**
     * Spaces are replaced so the model fits in a request parameter, for example "Model X" becomes
     * "Model_X".
     */
    public static String getDeviceModel() { return Build.MODEL.replace(" ", "_");}

    public static String getOsVersion() { return Build.VERSION.RELEASE; }

    /**
     * Returns "-" when there is no active network or it is neither Wi-Fi nor mobile, "3G" for any
     * mobile connection, and "permission" when any exception is thrown, such as a denied
     * permission check.
     */
    public static String getNetworkType(Context ctx) {
        String networkType = "-";
        try {
            ConnectivityManager cm
                    = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI
                        && info.isConnectedOrConnecting()) {
                    networkType = "WIFI";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE
                        && info.isConnectedOrConnecting()) {
                    networkType = "3G";
                }
            }
        }
        catch (Exception ex) {
            networkType = "permission";
        }

        return networkType;
    }

    public static String[] blockedApps = {"com.sec.webbrowserminiapp"};
    public static String[] sdkPackages = {"com.admixer.core ", "com.admixer"};

    /**
     * These accessors synchronize on the Constants class, so a value set on one thread is seen by
     * readers on others.
     */
    public synchronized static void setAppKey(String appKey) { Constants.appKey = appKey; }
    public synchronized static String getAppKey() { return Constants.appKey; }
    public synchronized static void setTestMode(boolean testMode) { Constants.testMode = testMode; }
    public synchronized static boolean isTestMode() { return testMode; }


    /**
     * A null context or a null operator name both yield an empty value, and the operator name is
     * URL-encoded before it is returned.
     */
    public static String getCarrierName(Context context)  {
        if (context != null) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = manager.getNetworkOperatorName();
            if (carrierName == null) carrierName = "";
            return HttpCommand.encode(carrierName);
        }
        else {
            return "";
        }
    }

    public static String getEncodedPackageName(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        if (packageName == null) packageName = "";
        return HttpCommand.encode(packageName);
    }

    public static boolean isInBackground(Context context)
    {
        // Starts as true, so a null context reports background.
        boolean result = true;
        if (context != null)
        {
            if (Build.VERSION.SDK_INT > 20) {

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                // A null process list is treated as foreground; on API 20 and below the app is
                // always treated as foreground.
                if (runningProcesses == null) result = false;

                String packageName = context.getPackageName();

                if (runningProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {

                        if (processInfo.processName.equals(packageName)) {

                            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                result = false;
                            }

                        }
                    }
                }

            } else {
                result = false;
            }


            // A locked screen forces a background result even when the app's process is in the
            // foreground.
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                result = true; //device is locked.
            }



        }

        if (result) Logger.writeLog(Logger.LogLevel.Warn, "app is in background.");

        return result;
    }

}

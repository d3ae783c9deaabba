/*
 * Opens a URL outside the app by starting an ACTION_VIEW activity as a new task. Returns true once
 * the start call is made and false if anything along the way throws.
 */
package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.admixer.common.Logger;

import java.util.List;

public class ExternalUrlOpener
{
    public static boolean openUrl(Context context, String url)
    {

        Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + url);

        if (!url.contains(":"))
            url = "http://" + url;

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            if (!resInfo.isEmpty())
            {
                // Pins the intent to the first resolving activity. With no match it is started
                // unpinned, and any failure ends in the catch.
                intent.setClassName(resInfo.get(0).activityInfo.packageName, resInfo.get(0).activityInfo.name);
                Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + resInfo.get(0).activityInfo.packageName);

                context.startActivity(intent);

                return true;
            }
            else
            {
                context.startActivity(intent);
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}

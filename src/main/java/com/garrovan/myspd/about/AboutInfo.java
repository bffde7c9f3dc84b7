/*
 * Builds the about page title from string resources plus the installed app's version name, and
 * points the page at the info URL.
 */
package com.garrovan.myspd.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.garrovan.myspd.R;

import roboguice.util.Ln;

public class AboutInfo
    extends AboutWeb
{
    @Override
    public String getTitleText()
    {
        // Stays empty when the package lookup fails, so the title then has no version suffix.
        String version = "";
        try
        {
            FragmentActivity activity = getActivity();
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // A versionName of 2.1 gives the suffix " 2.1", appended after the app name.
            version = " " + packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The failure is logged locally and reported to Crashlytics, but the title is still
            // returned.
            Ln.e(e, "Version name not found");
            Crashlytics.logException(e);
        }
        return getString(R.string.about) + " " + getString(R.string.app_name) + version;
    }
    
    @Override
    public String getUrl()
    {
        return getString(R.string.about_info_url);
    }
}

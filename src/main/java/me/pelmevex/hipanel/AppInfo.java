/*
 * Holds one entry shown in the app lists (label, package, class, icon and a numeric type) and
 * offers static helpers that read the package manager: an app icon, this app's signing signatures
 * joined into one string, the device serial, and a process exit.
 */
package me.pelmevex.hipanel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Build;

class AppInfo {

    String label;
    String packageName;
    String className;
    Drawable icon;
    /**
     * Chooses what a click does in AppListAdapter: 0 returns the activity component, 1 starts a
     * shortcut-creation activity, 2 returns the label as an operation, and any other value does
     * nothing.
     */
    int type;

    /**
     * Returns null when the package cannot be found; GET_UNINSTALLED_PACKAGES also lets packages
     * that were uninstalled with their data kept resolve.
     */
    static Drawable loadAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Drawable icon = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            icon = applicationInfo.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Concatenates each signing certificate's hex char string in array order with no separator;
     * returns an empty string if this package cannot be looked up.
     */
    static String getSignatures(Context context) {
        PackageManager pm = context.getPackageManager();
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                sb.append(signature.toCharsString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    static void exit() {
        System.exit(0);
    }

}

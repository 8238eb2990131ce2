/*
 * Finds the app used before the current one and returns its launch Intent. It builds and saves a
 * package black list on first use, asks UsageStatsManager for usage in the last 30 minutes, orders
 * packages by last use, drops the two newest and walks back to the newest remaining package that
 * is neither black-listed nor without a launch Intent. When the usage list is empty it opens the
 * usage access settings instead and returns null; a toast reports when no app is found.
 */
package me.pelmevex.hipanel;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Toast;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PrevAppFinder {

    static Intent getPreviousAppIntent(Context context) {
        Intent prevAppIntent = null;
        PackageManager packageManager = context.getPackageManager();
        // Reloads the static list from preferences so a list saved elsewhere is seen.
        PrefsStore.loadBlackList();
        // Build the default black list when none is saved
        if ("".equals(PanelApplication.prevBlackList)) {
            // Every entry ends with '&', e.g. "me.pelmevex.hipanel&com.android.systemui&" followed
            // by each home app; the check below prepends '&' so each name is matched whole.
            StringBuilder stringBuilder = new StringBuilder();
            // add our app package name
            stringBuilder.append(context.getPackageName());
            // add systemui
            stringBuilder.append("&com.android.systemui").append("&");
            // add every home screen app
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                stringBuilder.append(resolveInfo.activityInfo.packageName);
                stringBuilder.append("&");
            }
            // assign result to our global variable and save it immediately
            PanelApplication.prevBlackList = stringBuilder.toString();
            PrefsStore.saveBlackList();
        }
        // begin to find previous app
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Looks back 1800000 ms, i.e. 30 minutes, from now.
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 1800000, now);
        if (usageStatsList.size() == 0) { // need usage stats permission
            requestUsageAccess(context);
            return null;
        }
        // Keyed by last-used time so the TreeMap orders oldest to newest; packages with the same
        // time keep only the one put last.
        SortedMap<Long, String> map = new TreeMap<>();
        for (UsageStats usageStats : usageStatsList) {
            long time = usageStats.getLastTimeUsed();
            String packageName = usageStats.getPackageName();
            map.put(time, packageName);
        }
        // With two or fewer entries nothing remains after skipping two, so no app is returned.
        if (map.size() > 2) {
            // skip the two most recently used packages
            map.remove(map.lastKey());
            map.remove(map.lastKey());
            while (map.size() > 0) {
                String packageName = map.get(map.lastKey());
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                // Wrapping both sides in '&' makes the match exact: the list "com.ab&" becomes
                // "&com.ab&", which does not contain "&com.a&".
                if (!("&" + PanelApplication.prevBlackList).contains("&" + packageName + "&") && intent != null) {
                    prevAppIntent = intent;
                    break;
                } else {
                    // Drops the rejected newest entry so the next pass checks the one before it.
                    map.remove(map.lastKey());
                }
            }
        }
        if (prevAppIntent == null) {
            Toast.makeText(context, R.string.no_prev_app, Toast.LENGTH_SHORT).show();
        }
        return prevAppIntent;
    }

    /**
     * Opens the usage access settings only when PanelApplication.fromFlag equals the string from
     * IntegrityChecker.computeIdentity; otherwise it does nothing. NEW_TASK is needed because the
     * context may not be an activity.
     */
    private static void requestUsageAccess(Context context) {
        String stringFoundIn = IntegrityChecker.computeIdentity(context.getApplicationContext());
        if (!stringFoundIn.equals(PanelApplication.fromFlag)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            Toast.makeText(context, R.string.need_usage_permission, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

package me.pelmevex.hipanel;

import android.content.Context;
import android.os.Process;

class IntegrityChecker {
    static String computeIdentity(Context context) {
        String info = context.getString(R.string.app_name) + AppInfo.getSignatures(context);
        // Kill the app when the name and signature do not match the expected hash
        if (1068078049 != info.hashCode()) {
            Process.killProcess(Process.myPid());
        }
        // The minus sign is stripped so the result is digits only. For example, -123 and 123 both
        // give "123".
        PanelApplication.cachedText = Integer.toString((PanelApplication.defaultValue + info).hashCode()).replace("-", "");
        return PanelApplication.cachedText;
    }
}

package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class WriteSettingsPermission {

    // opens the system's "modify system settings" page for this app
    void request(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));

        activity.startActivity(intent);
    }
}

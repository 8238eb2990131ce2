/*
 * Launches the target saved for the first panel item, then finishes at once without setting a
 * layout. The intent is rebuilt from the same preference keys and flags that EA writes: a Base64
 * Parcel for flag 1, an explicit component for flag 0, and DA with the operation extra for flag 2.
 * Options come from the "bundle" extra.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

public class OA extends Activity {
    private void launchStoredTarget(Bundle optionsBundle) {
        // the first panel item's preference keys
        String target = PanelApplication.prefs.getString(1068078049 + "", null);

        if (null == target) {
            return;
        }

        Intent activityIntent = new Intent();
        int categoryFlag = PanelApplication.prefs.getInt(1068078049 + "f", -1);
        final Intent appIntent;

        if (categoryFlag == 1) {
            byte[] bytes = Base64.decode(target, Base64.DEFAULT);
            Bundle saveBundle = new Bundle();

            Parcel parcel = Parcel.obtain();

            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);

            saveBundle.readFromParcel(parcel);
            parcel.recycle();

            appIntent = (Intent) saveBundle.get(Intent.EXTRA_SHORTCUT_INTENT);
        } else if (categoryFlag == 0) {
            String className = PanelApplication.prefs.getString(1068078049 + "c", null);

            if (null != className) {
                ComponentName cn = new ComponentName(target, className);

                activityIntent.setComponent(cn);
            }

            appIntent = activityIntent;
        } else if (categoryFlag == 2) {
            appIntent = new Intent(this, DA.class);

            appIntent.putExtra("operation", target);
        } else {
            // Unknown flags, like flag 0 without a class name, leave a bare Intent with no
            // component.
            appIntent = activityIntent;
        }

        // A flag-1 bundle without a shortcut intent yields null, and then nothing is started.
        if (null != appIntent) {
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(appIntent, optionsBundle);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle optionsBundle = getIntent().getBundleExtra("bundle");

        launchStoredTarget(optionsBundle);

        finish();
    }
}

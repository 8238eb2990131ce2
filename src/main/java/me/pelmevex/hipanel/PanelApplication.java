/*
 * Holds process-wide static state shared by the activities. onCreate opens the private "hi_panel"
 * preferences that every activity reads through prefs, and sets defaultValue from
 * AppInfo.getSerial(). EA and PA write fromFlag.
 */
package me.pelmevex.hipanel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

public class PanelApplication extends Application {
    static SharedPreferences prefs;
    static String fromFlag;
    static String cachedText;
    static String defaultValue;
    static String prevBlackList;
    static boolean showVolumeBar;
    static boolean showBrightnessBar;
    static boolean showSearchBar;
    static boolean showAppPanel;
    static boolean hideTopView;
    static String searchUrl;
    static boolean darkTheme;
    WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();

        this.prefs = getSharedPreferences("hi_panel", Context.MODE_PRIVATE);
        this.defaultValue = AppInfo.getSerial();
    }
}

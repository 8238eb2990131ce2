/*
 * Reads and writes the app's settings in PanelApplication.prefs, copying visibility and theme
 * flags into PanelApplication's static fields. loadPrefs needs prefs already set and must run
 * before those fields are read; the black list lives both as a static string and under the
 * prev_black_list key.
 */
package me.pelmevex.hipanel;

public class PrefsStore {

    /**
     * Missing keys default to all bars and the app panel shown, centre alignment off and dark mode
     * off.
     */
    static void loadPrefs() {
        PanelApplication.showVolumeBar = PanelApplication.prefs.getBoolean("volume_bar_visible", true);
        PanelApplication.showBrightnessBar = PanelApplication.prefs.getBoolean("brightness_bar_visible", true);
        PanelApplication.showSearchBar = PanelApplication.prefs.getBoolean("search_bar_visible", true);
        PanelApplication.showAppPanel = PanelApplication.prefs.getBoolean("app_panel_visible", true);
        PanelApplication.hideTopView = PanelApplication.prefs.getBoolean("panel_show_in_center", false);
        PanelApplication.darkTheme = PanelApplication.prefs.getBoolean("dark_mode", false);
    }

    static void saveTheme(int theme) {
        // apply writes to disk asynchronously while the in-memory preferences change at once.
        PanelApplication.prefs.edit().putInt("theme", theme).apply();
    }

    static void saveSearchUrl(String searchUrl) {
        PanelApplication.prefs.edit().putString("search_url", searchUrl).apply();
    }

    static void loadBlackList() {
        PanelApplication.prevBlackList = PanelApplication.prefs.getString("prev_black_list", "");
    }

    static void saveBlackList() {
        PanelApplication.prefs.edit().putString("prev_black_list", PanelApplication.prevBlackList).apply();
    }

    /**
     * An empty string means no search URL has been saved.
     */
    static String getSearchUrl() {
        return PanelApplication.prefs.getString("search_url", "");
    }

    static int getTheme() {
        return PanelApplication.prefs.getInt("theme", R.style.defaultTheme);
    }

}

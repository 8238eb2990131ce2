/*
 * Settings screen: on create it stores the from_flag extra in PanelApplication.fromFlag, loads
 * saved preferences into PanelApplication's static fields and shows them on six switches. Clicking
 * a switch updates the matching static field and its preference key, but the listeners are
 * attached only when fromFlag equals the string from IntegrityChecker.computeIdentity. Three rows
 * open the black list, search URL and theme screens, a text shows the app name and version, and
 * the activity finishes itself whenever it is stopped.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SA extends Activity {

    /**
     * Returns an empty string if this package's info cannot be read.
     */
    private String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Switch states come from the static fields, so PrefsStore.loadPrefs must run first.
     */
    private void setupSwitches() {
        Switch volumeSwitch = findViewById(R.id.volume_bar_switch);
        Switch brightSwitch = findViewById(R.id.brightness_bar_switch);
        Switch searchSwitch = findViewById(R.id.search_bar_switch);
        Switch appPanelSwitch = findViewById(R.id.app_panel_switch);
        Switch panelCenterSwitch = findViewById(R.id.panel_align_center_switch);
        Switch darkSwitch = findViewById(R.id.dark_panel_switch);
        volumeSwitch.setChecked(PanelApplication.showVolumeBar);
        brightSwitch.setChecked(PanelApplication.showBrightnessBar);
        searchSwitch.setChecked(PanelApplication.showSearchBar);
        appPanelSwitch.setChecked(PanelApplication.showAppPanel);
        panelCenterSwitch.setChecked(PanelApplication.hideTopView);
        darkSwitch.setChecked(PanelApplication.darkTheme);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when onClick runs, so isChecked is the new state.
                boolean isChecked = ((Switch) v).isChecked();
                // Each case sets the preference key and the static field together; the keys are
                // the same ones PrefsStore.loadPrefs reads.
                String keyName = null;
                switch (v.getId()) {
                    case R.id.volume_bar_switch:
                        keyName = "volume_bar_visible";
                        PanelApplication.showVolumeBar = isChecked;
                        break;
                    case R.id.brightness_bar_switch:
                        keyName = "brightness_bar_visible";
                        PanelApplication.showBrightnessBar = isChecked;
                        break;
                    case R.id.search_bar_switch:
                        keyName = "search_bar_visible";
                        PanelApplication.showSearchBar = isChecked;
                        break;
                    case R.id.app_panel_switch:
                        keyName = "app_panel_visible";
                        PanelApplication.showAppPanel = isChecked;
                        break;
                    case R.id.panel_align_center_switch:
                        keyName = "panel_show_in_center";
                        PanelApplication.hideTopView = isChecked;
                        break;
                    case R.id.dark_panel_switch:
                        keyName = "dark_mode";
                        PanelApplication.darkTheme = isChecked;
                        break;
                }
                // Saved on every click so the next loadPrefs returns the same value.
                PanelApplication.prefs.edit().putBoolean(keyName, isChecked).apply();
            }
        };
        // Without a matching from_flag the switches still toggle on screen, but neither the static
        // fields nor the preferences change.
        if (PanelApplication.fromFlag != null && PanelApplication.fromFlag.equals(IntegrityChecker.computeIdentity(getApplicationContext()))) {
            volumeSwitch.setOnClickListener(onClickListener);
            brightSwitch.setOnClickListener(onClickListener);
            searchSwitch.setOnClickListener(onClickListener);
            appPanelSwitch.setOnClickListener(onClickListener);
            panelCenterSwitch.setOnClickListener(onClickListener);
            darkSwitch.setOnClickListener(onClickListener);
        }
    }

    private void setupManagerButtons() {
        LinearLayout prevAppManager = findViewById(R.id.prev_app_manager);
        LinearLayout searchBarManager = findViewById(R.id.search_bar_manager);
        LinearLayout panelColorManager = findViewById(R.id.panel_color_manager);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three rows, told apart by view id.
                if (v.getId() == R.id.prev_app_manager) {
                    startActivity(new Intent(v.getContext(), BlackA.class));
                } else if (v.getId() == R.id.search_bar_manager) {
                    startActivity(new Intent(v.getContext(), EditDialog.class));
                } else if (v.getId() == R.id.panel_color_manager) {
                    startActivity(new Intent(v.getContext(), ThemeA.class));
                }
            }
        };
        prevAppManager.setOnClickListener(onClickListener);
        searchBarManager.setOnClickListener(onClickListener);
        panelColorManager.setOnClickListener(onClickListener);
    }

    private void showVersion() {
        TextView versionText = findViewById(R.id.version_text);
        // App name and version separated by a space; the version part is empty when it cannot be
        // read.
        versionText.setText(String.format("%s %s", getString(R.string.app_name), getVersionName(this)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s);
        // Must run before setupSwitches, which compares it; a missing extra leaves it null, so no
        // switch listeners are attached.
        PanelApplication.fromFlag = getIntent().getStringExtra("from_flag");
        PrefsStore.loadPrefs();
        setupSwitches();
        setupManagerButtons();
        showVersion();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means leaving this screen, including opening one of the manager
        // screens, closes it, so going back does not return here.
        finish();
    }

}

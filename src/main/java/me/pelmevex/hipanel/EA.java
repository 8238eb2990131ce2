/*
 * Shows a panel activity built from optional sections: a web search bar, nine launchable items,
 * and touch sliders for media volume and screen brightness. onCreate applies the theme and
 * inflates each section's ViewStub only when its PanelApplication flag is set, then wires that
 * section. Each item is a HiImageView whose tag serves as both request code and preference key.
 * Tapping an empty item starts AA for a result, and onActivityResult saves the choice in
 * PanelApplication.prefs so that bindPanelItems can rebuild it on the next launch. Starting a
 * target or a search finishes the activity.
 */
package me.pelmevex.hipanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EA extends Activity {

    /**
     * Audio stream used by both volume controls; set to STREAM_MUSIC in setupVolumeAndBrightness
     * before any handler reads it.
     */
    private int volumeStream;
    private AudioManager audioManager;
    /**
     * Maximum index of volumeStream. It is filled only when the volume bar's posted runnable runs,
     * and the mute and touch handlers use it to turn fractions into volume steps.
     */
    private int maxVolume;
    /**
     * Ids of the nine items. Position i pairs with tag 1068078049 + i, so subtracting that base
     * from a request code gives back the view's position.
     */
    private int[] panelIds;
    /**
     * Created once in bindPanelItems and shared by every item.
     */
    private PanelItemClickListener clickListener;
    private PanelItemLongClickListener longClickListener;

    /**
     * Decodes the picked image. Try-with-resources closes the stream, and null is returned when
     * the stream can't be opened or BitmapFactory can't decode it.
     */
    private Bitmap loadBitmap(Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves a legacy shortcut's icon resource by name as a drawable in the owning package's
     * Resources. Returns null when the shortcut has no icon resource, and falls back to the
     * package's app icon when the package can't be found.
     */
    private Drawable loadShortcutIcon(Bundle shortcut) {
        PackageManager pkgMgr = getPackageManager();
        Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource)shortcut.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

        if (null == iconResource) {
            return null;
        }

        Drawable iconDrawable = null;

        try {
            Resources res = pkgMgr.getResourcesForApplication(iconResource.packageName);
            int id = res.getIdentifier(iconResource.resourceName, "drawable",
                    iconResource.packageName);
            iconDrawable = res.getDrawable(id);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (null == iconDrawable) {
            iconDrawable = AppInfo.loadAppIcon(this, iconResource.packageName);
        }

        return iconDrawable;
    }

    /**
     * Hides whichever bar is turned off and sets the two toggle icons from the current volume and
     * brightness mode. It then sizes each bar by right padding, so the fill is the part of the
     * width left after the padding. Sizing is posted because getWidth() is 0 until layout. One
     * click listener serves both toggle buttons and one touch listener serves both bars; each
     * tells its views apart by comparing references.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupVolumeAndBrightness() {
        if (!PanelApplication.showVolumeBar) {
            View volumeBarLayout = findViewById(R.id.volume_bar_layout);

            volumeBarLayout.setVisibility(View.GONE);
        }

        if (!PanelApplication.showBrightnessBar) {
            View brightnessBarLayout = findViewById(R.id.brightness_bar_layout);

            brightnessBarLayout.setVisibility(View.GONE);
        }

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.volumeStream = AudioManager.STREAM_MUSIC;

        final ImageView volumeOffBtn = findViewById(R.id.volume_off_btn);
        final ImageView brightnessAutoBtn = findViewById(R.id.auto_brightness_btn);
        final HiImageView volumeBar = findViewById(R.id.volume_bar);

        volumeOffBtn.setImageResource(getVolume() == 0? R.drawable.ic_volume_off_black_24dp :
            R.drawable.ic_volume_up_black_24dp);
        brightnessAutoBtn.setImageResource(getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC?
                R.drawable.ic_brightness_auto_black_24dp : R.drawable.ic_brightness_7_black_24dp);

        final HiImageView brightnessBar = findViewById(R.id.brightness_bar);

        if (PanelApplication.darkTheme) {
            volumeOffBtn.setBackgroundResource(R.drawable.item_dark_bkg);
            volumeBar.setBackgroundResource(R.drawable.item_dark_bkg);
            brightnessAutoBtn.setBackgroundResource(R.drawable.item_dark_bkg);
            brightnessBar.setBackgroundResource(R.drawable.item_dark_bkg);
        }

        volumeBar.post(new Runnable() {
            @Override
            public void run() {
                // Example: width 300 and volume 5 of max 15 give padding 300 × (1 − 5/15) = 200,
                // leaving the left 100 px as the fill.
                maxVolume = audioManager.getStreamMaxVolume(volumeStream);
                int padding = (int)(volumeBar.getWidth() * (1f - (float)getVolume() / maxVolume));

                volumeBar.setPadding(0, 0, padding, 0);
            }
        });

        brightnessBar.post(new Runnable() {
            @Override
            public void run() {
                // System brightness runs from 0 to 255. A value of 128 on a 300 px bar gives
                // padding (int)(300 × (1 − 128/255)) = 149.
                int padding = (int)(brightnessBar.getWidth() * (1 - ((float)getScreenBrightness() / 255)));

                brightnessBar.setPadding(0, 0, padding, 0);
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBrightnessMode returns -1 when the setting can't be read. That is not MANUAL,
                // so a click then takes the else branch and switches to manual.
                if (v == brightnessAutoBtn) {
                    if (getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                        brightnessAutoBtn.setImageResource(R.drawable.ic_brightness_auto_black_24dp);
                    } else {
                        setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                        brightnessAutoBtn.setImageResource(R.drawable.ic_brightness_7_black_24dp);
                    }
                } else {
                    // Any view other than the brightness button is the mute button. On API 23+
                    // muting uses ADJUST_TOGGLE_MUTE, so the stream keeps its level for unmuting;
                    // older versions just set the volume to 0.
                    if (getVolume() > 0) {
                        ((ImageView)v).setImageResource(R.drawable.ic_volume_off_black_24dp);

                        volumeBar.setPadding(0, 0, volumeBar.getWidth(), 0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audioManager.adjustStreamVolume(volumeStream, AudioManager.ADJUST_TOGGLE_MUTE, 0);
                        } else {
                            setVolume(0);
                        }
                    } else {
                        ((ImageView)v).setImageResource(R.drawable.ic_volume_up_black_24dp);

                        // Unmuting restores the muted level when the stream is muted on API 23+.
                        // Otherwise it starts at a fifth of the max, e.g. (int)(15 × 0.2) = 3.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager.isStreamMute(volumeStream)) {
                            audioManager.adjustStreamVolume(volumeStream, AudioManager.ADJUST_TOGGLE_MUTE, 0);
                        } else {
                            setVolume((int)(maxVolume * 0.2f));
                        }

                        // Recomputed after the change so the bar matches the volume actually set.
                        volumeBar.setPadding(0, 0, (int)(volumeBar.getWidth() * (1f - (float)getVolume() / maxVolume)), 0);
                    }
                }
            }
        };

        volumeOffBtn.setOnClickListener(clickListener);
        brightnessAutoBtn.setOnClickListener(clickListener);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            // Last touch position and its fraction of the bar width. They are kept across events
            // so that ACTION_UP uses the value from the last DOWN or MOVE.
            int x0;
            float volumePercent;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // The bar jumps to the touch point at once, and touching the brightness bar
                    // also switches to manual mode. Example: x 90 on a 300 px bar gives 0.3, which
                    // is brightness (int)(0.3 × 255) = 76 or volume (int)(0.3 × 15) = 4.
                    case MotionEvent.ACTION_DOWN:
                        x0 = (int)event.getX();
                        v.setPadding(0, 0, v.getWidth() - x0, 0);

                        volumePercent = x0 / (float)v.getWidth();

                        if (v == brightnessBar) {
                            brightnessAutoBtn.setImageResource(R.drawable.ic_brightness_7_black_24dp);
                            setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                            setScreenBrightness((int)(volumePercent * 255));
                        } else {
                            setVolume((int) (volumePercent * maxVolume));
                            volumeOffBtn.setImageResource(R.drawable.ic_volume_up_black_24dp);
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getX();

                        // A drag can leave the view, where getX() goes negative or past the width.
                        // Clamping keeps the padding and the fraction within 0 to the width and 0
                        // to 1.
                        if (x < 0) {
                            x = 0;
                        } else if (x > v.getWidth()) {
                            x = v.getWidth();
                        }

                        v.setPadding(0, 0, v.getWidth() - x, 0);

                        volumePercent = x / (float)v.getWidth();

                        if (v == brightnessBar) {
                            // During a drag only this window's brightness changes; the system
                            // setting is written once, on ACTION_UP.
                            setScreenBrightness((int)(volumePercent * 255));
                        } else {
                            setVolume((int) (volumePercent * maxVolume));
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        if (v == brightnessBar) {
                            saveScreenBrightness((int)(volumePercent * 255));
                        } else {
                            // Only a release at the far left (fraction 0, including a clamped
                            // drag) switches the icon to muted.
                            if (volumePercent == 0) {
                                volumeOffBtn.setImageResource(R.drawable.ic_volume_off_black_24dp);
                            }
                        }

                        break;

                    default:
                }

                // Returning true consumes the whole gesture so that MOVE and UP events keep
                // arriving.
                return true;
            }
        };

        volumeBar.setOnTouchListener(touchListener);
        brightnessBar.setOnTouchListener(touchListener);
    }

    /**
     * FLAG_SHOW_UI brings up the system volume UI on every change, including each step of a drag.
     */
    private void setVolume(int volume) {
        audioManager.setStreamVolume(volumeStream,
                volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * An empty item (no targetIntent) opens AA for a result, with the item's tag as request code.
     * A bound item is started in a new task with options built from the view. The panel finishes
     * only if that start succeeds; otherwise a toast reports the failure.
     */
    private void openPanelItem(View view) {
        HiImageView hiImageView = (HiImageView)view;

        if (null == hiImageView.targetIntent) {
            Intent getShortcutIntent = new Intent(this, AA.class);

            startActivityForResult(getShortcutIntent, (int)view.getTag());
        } else {
            hiImageView.targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(hiImageView.targetIntent, OptionsHelper.makeOptions(view));

                finish();
            } catch (Exception ex) {
                ex.printStackTrace();

                Toast.makeText(this, R.string.cant_run, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Public with a single View argument, the signature that android:onClick layout attributes
     * call.
     */
    public void exit(View view) {
        finish();
    }

    /**
     * Uses the saved template, or the string resource when none is saved, and replaces every "%s"
     * with the URI-encoded query, so "a b" becomes "a%20b". The panel stays open when no activity
     * can handle the URL.
     */
    private void searchWeb(String text) {
        String searchUrl = PrefsStore.getSearchUrl();

        if ("".equals(searchUrl)) {
            searchUrl = getString(R.string.search_url);
        }

        searchUrl = searchUrl.replace("%s", Uri.encode(text));

        Intent searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl));

        try {
            startActivity(searchIntent);

            finish();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Saves the pick for the item whose tag equals requestCode and shows its icon. cat_flag
     * selects the kind: 1 is a legacy shortcut, 0 an activity given by package and class, and 2 a
     * named action. Any other value, including the -1 default when the extra is absent, as with
     * pickIcon's image picker, is treated as a new icon image. The target goes under key
     * requestCode, the flag under requestCode + "f" and a class name under requestCode + "c".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick changes nothing, so an empty item stays empty.
        if (RESULT_OK != resultCode) {
            return;
        }

        // request codes are the panel item tags, which start at 1068078049
        HiImageView hiImageView = findViewById(panelIds[requestCode - 1068078049]);
        int categoryFlag = data.getIntExtra("cat_flag", -1);
        Bitmap bitmap = null;

        if (categoryFlag == 1) {
            Bundle shortcut = data.getBundleExtra("shortcut_extras");
            // Only the shortcut intent is kept. The bundle is flattened to Parcel bytes and then
            // Base64 text so it fits in a string preference; bindPanelItems and OA reverse these
            // steps.
            Bundle saveBundle = new Bundle();

            saveBundle.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, shortcut.getParcelable(Intent.EXTRA_SHORTCUT_INTENT));

            Parcel parcel = Parcel.obtain();

            saveBundle.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            // marshall() has already returned the bytes, so the Parcel can go back to its pool
            // here.
            parcel.recycle();
            String parcelString = Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);

            PanelApplication.prefs.edit().putString("" + requestCode, parcelString)
                    .putInt(requestCode + "f", categoryFlag)
                    .apply();

            // A shortcut may carry a bitmap icon directly. If it doesn't, the icon resource is
            // resolved and drawn into a bitmap so it can be saved the same way.
            bitmap = shortcut.getParcelable(Intent.EXTRA_SHORTCUT_ICON);

            if (null == bitmap) {
                Drawable iconDrawable = loadShortcutIcon(shortcut);

                hiImageView.setImageDrawable(iconDrawable);

                bitmap = new IconBitmapHelper().toBitmap(iconDrawable);
            } else {
                hiImageView.setImageBitmap(bitmap);
            }

            hiImageView.targetIntent = (Intent) saveBundle.get(Intent.EXTRA_SHORTCUT_INTENT);

            final Bitmap finalBitmap = bitmap;

            if (null != finalBitmap) {
                // Saving runs off the UI thread, under the item's tag as the name and sized to the
                // view's current width.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new IconBitmapHelper().saveIcon(EA.this, finalBitmap, hiImageView.getTag() + "",
                                hiImageView.getWidth());
                    }
                }).start();
            }
        } else if (categoryFlag == 0) {
            PackageManager pkgMgr = getPackageManager();
            String pkgName = data.getStringExtra("package");
            String className = data.getStringExtra("class_name");

            // The package name is the target value and the class name goes under the separate "c"
            // key, matching what bindPanelItems reads for flag 0.
            PanelApplication.prefs.edit().putString("" + requestCode, pkgName)
                    .putString(requestCode + "c", className)
                    .putInt(requestCode + "f", categoryFlag)
                    .apply();

            bindActivityItem(hiImageView, pkgMgr, pkgName, className);
        } else if (categoryFlag == 2) {
            String action = data.getStringExtra("operation");

            // true lets the notice for the action with the notouch icon appear, since this is a
            // fresh pick rather than a restore.
            bindActionItem(hiImageView, action, true);

            PanelApplication.prefs.edit().putString("" + requestCode, action)
                    .putInt(requestCode + "f", categoryFlag)
                    .apply();
        } else {
            // This branch handles the image picker started by pickIcon. Only the icon changes, and
            // it is saved on the UI thread under the request code, which equals the tag.
            bitmap = loadBitmap(data.getData());

            if (null != bitmap) {
                hiImageView.setImageBitmap(bitmap);

                new IconBitmapHelper().saveIcon(this, bitmap, "" + requestCode, hiImageView.getWidth());
            }
        }
    }

    /**
     * Targets an explicit component. The intent is set even when the activity icon can't be found;
     * in that case the icon is left unchanged.
     */
    private void bindActivityItem(HiImageView hiImageView, PackageManager pkgMgr, String pkgName, String className) {
        ComponentName cn = new ComponentName(pkgName, className);
        Intent activityIntent = new Intent();

        activityIntent.setComponent(cn);
        hiImageView.targetIntent = activityIntent;

        try {
            loadItemIcon(hiImageView, pkgMgr.getActivityIcon(cn));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a custom icon file on a worker thread, then sets the image on the UI thread,
     * preferring that icon over the given drawable. With a null drawable, as for restored
     * shortcuts, only a saved custom icon can appear.
     */
    private void loadItemIcon(final HiImageView hiImageView, final Drawable drawable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = loadCustomIcon(hiImageView.getTag() + "");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hiImageView.setImageDrawable(null != icon? icon : drawable);
                    }
                });
            }
        }).start();
    }

    /**
     * Every action item starts DA with the action name as its "operation" extra; the switch only
     * picks the icon. shouldNotify is false when restoring from preferences, so the notice for the
     * action with the notouch icon appears only when that action is first chosen.
     */
    private void bindActionItem(HiImageView hiImageView, String action, boolean shouldNotify) {
        int iconRes = 0;
        Intent actionIntent = new Intent(this, DA.class);

        actionIntent.putExtra("operation", action);

        hiImageView.targetIntent = actionIntent;

        switch (action) {
            case "上一曲":
                iconRes = R.mipmap.music_prev;
                break;
            case "下一曲":
                iconRes = R.mipmap.music_next;
                break;
            case "禁止触摸":
                iconRes = R.mipmap.notouch;

                if (shouldNotify) {
                    new ConfirmDialog(this,
                            "开启\"禁止触摸\"，屏幕将被阻挡触摸操作，在屏幕上画一个圆后解除。",
                            "", "", false) {
                        @Override
                        void onConfirm() {}
                    };
                }

                break;
            case "播放暂停":
                iconRes = R.mipmap.music_play;
                break;
        }

        loadItemIcon(hiImageView, getDrawable(iconRes));
    }

    /**
     * Creates the two listeners once, then for each id tags the item with 1068078049 + i and
     * rebuilds its target from preferences using the same flags as onActivityResult. With no saved
     * target the item is reset to its empty state. A flag-0 entry with no class name is left
     * unbound, and unknown flags bind nothing.
     */
    private void bindPanelItems(int[] viewIds) {
        if (null == clickListener) {
            clickListener = new PanelItemClickListener();
        }

        if (null == longClickListener) {
            longClickListener = new PanelItemLongClickListener();
        }

        for (int i = 0; i < viewIds.length; i++) {
            int id = viewIds[i];
            HiImageView hiImageView = findViewById(id);

            // the tag is also the request code and the preference key of the item
            hiImageView.setTag(1068078049 + i);
            hiImageView.setOnClickListener(clickListener);
            hiImageView.setOnLongClickListener(longClickListener);

            // Example: the third id (i = 2) gets tag 1068078051 and reads keys "1068078051",
            // "1068078051f" and "1068078051c".
            String target = PanelApplication.prefs.getString("" + hiImageView.getTag(), null);

            if (null == target) {
                hiImageView.resetIcon();
                hiImageView.resetTarget();
            } else {
                int categoryFlag = PanelApplication.prefs.getInt(hiImageView.getTag() + "f", -1);

                if (categoryFlag == 1) {
                    byte[] bytes = Base64.decode(target, Base64.DEFAULT);
                    Bundle saveBundle = new Bundle();

                    Parcel parcel = Parcel.obtain();

                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the read position at the end of the data, so it must be
                    // rewound before readFromParcel.
                    parcel.setDataPosition(0);

                    saveBundle.readFromParcel(parcel);
                    parcel.recycle();

                    hiImageView.targetIntent = (Intent)saveBundle.get(Intent.EXTRA_SHORTCUT_INTENT);

                    // Shortcut items have no drawable to fall back on; they show only the icon
                    // saved under their tag.
                    loadItemIcon(hiImageView, null);
                } else if (categoryFlag == 0) {
                    String className = PanelApplication.prefs.getString(hiImageView.getTag() + "c", null);

                    if (null != className) {
                        bindActivityItem(hiImageView, getPackageManager(), target, className);
                    }
                } else if (categoryFlag == 2) {
                    bindActionItem(hiImageView, target, false);
                }
            }
        }
    }

    private int getVolume() {
        return audioManager.getStreamVolume(volumeStream);
    }

    /**
     * Looks for <index>.jpg in the app's external files directory, the same name deleteItem
     * removes. Returns null when the file is absent or can't be decoded.
     */
    private Drawable loadCustomIcon(String index) {
        File externalDir = getExternalFilesDir(null);
        File iconFile = new File(externalDir + "/" + index + ".jpg");
        Drawable drawable = null;

        if (iconFile.exists()) {
            drawable = Drawable.createFromPath(iconFile.getPath());
        }

        return drawable;
    }

    /**
     * Overrides brightness for this window only. -1 clears the override so the window follows the
     * system. Other values map 0–255 to 0–1, with 0 or less raised to 1, so 0 gives 1/255 ≈ 0.004.
     */
    private void setScreenBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        if (brightness == -1) {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            if (brightness <= 0) {
                brightness = 1;
            }

            params.screenBrightness = brightness/255f;
        }

        window.setAttributes(params);
    }

    /**
     * Reads the system brightness on its 0–255 scale; returns 0 when the setting is missing.
     */
    private int getScreenBrightness() {
        int brightness = 0;

        try {
            brightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return brightness;
    }

    /**
     * Writes the system brightness. Failures are only logged, leaving just the window override
     * from the drag in effect.
     */
    private void saveScreenBrightness(int brightness) {
        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns -1 when the mode can't be read, which matches neither AUTOMATIC nor MANUAL.
     */
    private int getBrightnessMode() {
        int brightnessMode = -1;

        try {
            brightnessMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return brightnessMode;
    }

    /**
     * A failed write asks the user to grant the write-settings permission. Switching to automatic
     * also clears this window's override, which would otherwise keep holding the level set by a
     * drag.
     */
    private void setBrightnessMode(int mode) {
        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            e.printStackTrace();

            showWriteSettingsDialog();
        }

        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            setScreenBrightness(-1);
        }
    }

    /**
     * Confirming asks WriteSettingsPermission to request the grant for this activity.
     */
    private void showWriteSettingsDialog() {
        new ConfirmDialog(this, getString(R.string.need_write_settings_permission_text),
                getString(R.string.go_grant_text),
                getString(R.string.cancel_text), true) {
            @Override
            void onConfirm() {
                new WriteSettingsPermission().request(EA.this);
            }
        };
    }

    private class PanelItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EA.this.openPanelItem(v);
        }
    }

    /**
     * Copies the from_flag extra into PanelApplication's static state; the value is null when the
     * extra is absent.
     */
    private void readFromFlag() {
        Intent startupIntent = getIntent();

        PanelApplication.fromFlag = startupIntent.getStringExtra("from_flag");
    }

    /**
     * Must run after the search stub is inflated, since its views exist only then. An empty query
     * is ignored.
     */
    private void setupSearchBar() {
        final EditText searchText = findViewById(R.id.search_text);
        ImageView searchBtn = findViewById(R.id.search_btn);

        if (PanelApplication.darkTheme) {
            View searchBarBack = findViewById(R.id.search_bar_back);

            searchBarBack.setBackgroundResource(R.drawable.item_dark_bkg);
            searchBtn.setImageResource(R.drawable.ic_search_btn_dark);
        }

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.search_btn) {
                    String text = searchText.getText().toString();

                    if (!"".equals(text)) {
                        searchWeb(text);
                    }
                }
            }
        });
    }

    /**
     * Long-pressing a bound item opens a popup with delete and change-icon actions for that item's
     * index, which is its tag.
     */
    private class PanelItemLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            final HiImageView item = (HiImageView)v;

            // don't popup menu for (+) item
            if (item.targetIntent == null) {
                return true;
            }

            final int index = (int)v.getTag();
            Context context = v.getContext();
            View menuView = LayoutInflater.from(context).inflate(R.layout.menu_layout, null, false);
            PopupWindow popWin = new PopupBase() {
                @Override
                protected void setupPopup(View contentView, final PopupWindow popWin) {
                    TextView deleteBtn = contentView.findViewById(R.id.delete_btn);
                    TextView changeIconBtn = contentView.findViewById(R.id.change_icon_btn);
                    View.OnClickListener listener = new View.OnClickListener() {
                        private void deleteItem() {
                            // Deleting restores the empty (+) state. The three preference keys for
                            // the index are removed and <index>.jpg is deleted on a worker thread,
                            // so the next bindPanelItems resets this item.
                            item.setImageResource(R.drawable.ic_add_black_24dp);
                            item.customIcon = null;
                            item.targetIntent = null;

                            PanelApplication.prefs.edit().remove("" + index).remove(index + "f")
                                    .remove(index + "c").apply();

                            final String key = index + "";

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    File file = new File(getExternalFilesDir(null) + "/" + key + ".jpg");

                                    file.delete();
                                }
                            }).start();
                        }

                        // Requests an image with the item's index as request code. The result has
                        // no cat_flag, so onActivityResult treats it as a new icon.
                        private void pickIcon() {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);

                            try {
                                startActivityForResult(intent, index);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // Any button other than delete is the change-icon button.
                            popWin.dismiss();

                            if (v.getId() == R.id.delete_btn) {
                                deleteItem();
                            } else {
                                pickIcon();
                            }
                        }
                    };

                    deleteBtn.setOnClickListener(listener);
                    changeIconBtn.setOnClickListener(listener);
                }
            }.createPopup(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            // measure(0, 0) passes UNSPECIFIED in both directions, giving the menu's natural size
            // before it is shown.
            menuView.measure(0, 0);

            int menuWidth = menuView.getMeasuredWidth();
            int menuHeight = menuView.getMeasuredHeight();
            View panel = findViewById(R.id.app_panel);
            // These are the space from the item's center to the panel's right and bottom edges.
            // The default offsets put the popup's top-left corner at the item's center, and it
            // flips left or up when the menu doesn't fit. Example: panel width 600, item right 580
            // and width 160 give 600 − 580 + 80 = 100. A 200 px menu doesn't fit, so xOffset = 80
            // − 200 = −120.
            int widthRightLack = panel.getWidth() - v.getRight() + v.getWidth() / 2;
            int heightBottomLack = panel.getHeight() - v.getBottom() + v.getHeight() / 2;
            int xOffset = v.getWidth() / 2;
            int yOffset = -v.getHeight() / 2;

            if (widthRightLack < menuWidth) {
                xOffset -= menuWidth;
            }

            if (heightBottomLack < menuHeight) {
                yOffset -= menuHeight;
            }

            popWin.showAsDropDown(v, xOffset, yOffset);

            return true;
        }
    }

    /**
     * The order of these ids sets each item's tag and so its preference keys. Reordering them
     * would attach saved entries to different views.
     */
    private void setupAppPanel() {
        panelIds = new int[]{
                R.id.panel_1, R.id.panel_2, R.id.panel_3,
                R.id.panel_4, R.id.panel_5, R.id.panel_6,
                R.id.panel_7, R.id.panel_8, R.id.panel_9
        };

        if (PanelApplication.darkTheme) {
            View appPanel = findViewById(R.id.app_panel);

            appPanel.setBackgroundResource(R.drawable.item_dark_bkg);
        }

        bindPanelItems(panelIds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(PrefsStore.getTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ea);

        readFromFlag();

        // Runs before the PanelApplication flags below are read.
        PrefsStore.loadPrefs();

        // Each section lives in a ViewStub that is inflated only when enabled. Its setup method
        // must follow the inflate, because the views it looks up don't exist before then.
        if (PanelApplication.showSearchBar) {
            ViewStub stub = findViewById(R.id.search_bar_stub);

            stub.inflate();

            setupSearchBar();
        }

        if (PanelApplication.showAppPanel) {
            ViewStub panelStub = findViewById(R.id.app_panel_stub);

            panelStub.inflate();

            setupAppPanel();
        }

        // One stub holds both bars, so it is inflated if either is shown; setupVolumeAndBrightness
        // then hides the one that is off.
        if (PanelApplication.showBrightnessBar || PanelApplication.showVolumeBar) {
            ViewStub volumeBarStub = findViewById(R.id.volume_brightness_stub);

            volumeBarStub.inflate();

            setupVolumeAndBrightness();
        }

        if (PanelApplication.hideTopView) {
            View topView = findViewById(R.id.top_view);

            topView.setVisibility(View.GONE);
        }
    }
}

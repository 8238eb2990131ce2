/*
 * Robolectric tests for EA, the panel, covering its sections, search, slots, slot menu and volume
 * and brightness bars. openPanel, idle, await, fill and appResult are shared with DirectTest. A
 * slot is filled by clicking it, taking the AA request it starts and handing a result back. The
 * tests then check the preferences and icon file EA writes, and the targetIntent rebuilt when the
 * panel opens again. Native graphics mode makes bitmaps hold real pixels, which the icon colour
 * checks read.
 */
package me.pelmevex.hipanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The panel's jobs (EA): sections, search, slots, the slot menu, volume and brightness. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelTest {
    /**
     * Key of the first slot as the tests use it: EA stores the package under this key, the class
     * under key + "c" and the kind under key + "f". The icon file is key + ".jpg", and the
     * change-icon request code is the key too. Slots two and three use key + 1 and key + 2.
     */
    private static final int SLOT_1 = 1068078049;

    static EA openPanel() {
        // setup() runs the whole start of the activity, and idle() then runs what EA posted to the
        // main looper while starting.
        EA panel = Robolectric.buildActivity(EA.class).setup().get();
        idle();
        return panel;
    }

    static void idle() {
        // Runs the tasks already due on the paused main looper; nothing runs on it otherwise.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // EA loads and saves icons on threads of its own
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the looper each time so
        // results posted back from other threads are handled. The final assert fails the test if
        // the condition never came true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static int iconOf(ImageView view) {
        // Gives the resource id the drawable was loaded from, so icons are compared by id and not
        // by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // taps an empty slot and hands AA's result back, as the system does
    static void fill(Activity panel, int slotId, Intent result) {
        panel.findViewById(slotId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(panel).getNextStartedActivityForResult();
        // Clicking an empty slot must start AA for a result.
        assertEquals(AA.class.getName(), request.intent.getComponent().getClassName());
        // Delivers the result with RESULT_OK to the panel's onActivityResult, as the system would
        // after AA finishes.
        shadowOf(panel).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    // an installed app, as AA returns it
    static Intent appResult(ComponentName app) {
        // Registering the activity lets the package manager resolve the app. The result carries
        // cat_flag 0 with package and class_name, as an app pick from AA does.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        return new Intent().putExtra("cat_flag", 0).putExtra("package", app.getPackageName())
                .putExtra("class_name", app.getClassName());
    }

    @Test
    public void sectionsFollowTheirPreferences() {
        // Hides the volume bar, search bar and app panel, and centres the panel.
        PanelApplication.prefs.edit().putBoolean("volume_bar_visible", false).putBoolean("search_bar_visible", false)
                .putBoolean("app_panel_visible", false).putBoolean("panel_show_in_center", true).apply();
        EA panel = openPanel();
        // The hidden search bar and app panel are not in the view tree at all, while the volume
        // layout is present but not shown.
        assertNull(panel.findViewById(R.id.search_text));
        assertNull(panel.findViewById(R.id.app_panel));
        assertFalse(panel.findViewById(R.id.volume_bar_layout).isShown());
        assertTrue(panel.findViewById(R.id.brightness_bar).isShown());
        // A centred panel hides the top view.
        assertFalse(panel.findViewById(R.id.top_view).isShown());

        // clear() first, so the settings of the first part are gone and only these two apply.
        PanelApplication.prefs.edit().clear().putBoolean("brightness_bar_visible", false).putBoolean("dark_mode", true).apply();
        panel = openPanel();
        assertFalse(panel.findViewById(R.id.brightness_bar_layout).isShown());
        // In dark mode each of these four views has a GradientDrawable background of 0xFF303030.
        for (int id : new int[]{R.id.search_bar_back, R.id.app_panel, R.id.volume_bar, R.id.volume_off_btn}) {
            GradientDrawable background = (GradientDrawable) panel.findViewById(id).getBackground();
            assertEquals(0xFF303030, background.getColor().getDefaultColor());
        }
        assertEquals(R.drawable.ic_search_btn_dark, iconOf(panel.findViewById(R.id.search_btn)));

        // Tapping the top view closes the panel.
        panel.findViewById(R.id.top_view).performClick();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void searchOpensTheWordsOnTheSearchAddress() {
        EA panel = openPanel();
        panel.findViewById(R.id.search_btn).performClick();
        // With empty search text the button starts nothing and the panel stays open.
        assertNull(shadowOf(panel).getNextStartedActivity());
        assertFalse(panel.isFinishing());

        ((EditText) panel.findViewById(R.id.search_text)).setText("hi panel");
        panel.findViewById(R.id.search_btn).performClick();
        Intent search = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The words are encoded into the default address, with the space written as %20, and the
        // panel finishes.
        assertEquals("https://www.baidu.com/s?wd=hi%20panel", search.getDataString());
        assertTrue(panel.isFinishing());

        // A saved address has its %s replaced by the encoded words. "a&b" becomes a%26b, so the
        // '&' does not split the query, and the rest of the address, &x=1, stays as it is.
        PrefsStore.saveSearchUrl("https://search.example/?q=%s&x=1");
        panel = openPanel();
        ((EditText) panel.findViewById(R.id.search_text)).setText("a&b");
        panel.findViewById(R.id.search_btn).performClick();
        assertEquals("https://search.example/?q=a%26b&x=1", shadowOf(panel).getNextStartedActivity().getDataString());
    }

    @Test
    public void slotsAreFilledSavedAndLaunched() throws Exception {
        ComponentName app = new ComponentName("com.example.notes", "com.example.notes.Main");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        Bundle shortcut = new Bundle();
        shortcut.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, link);
        shortcut.putParcelable(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));

        EA panel = openPanel();
        fill(panel, R.id.panel_1, appResult(app));
        // A shortcut result with a 48×48 bitmap icon fills the second slot as cat_flag 1.
        fill(panel, R.id.panel_2, new Intent().putExtra("cat_flag", 1).putExtra("shortcut_extras", shortcut));
        fill(panel, R.id.panel_3, new Intent().putExtra("cat_flag", 2).putExtra("operation", "播放暂停"));
        assertEquals(app.getPackageName(), PanelApplication.prefs.getString(SLOT_1 + "", null));
        assertEquals(app.getClassName(), PanelApplication.prefs.getString(SLOT_1 + "c", null));
        // The -1 default makes a missing kind key fail the check.
        assertEquals(1, PanelApplication.prefs.getInt((SLOT_1 + 1) + "f", -1));
        assertEquals(2, PanelApplication.prefs.getInt((SLOT_1 + 2) + "f", -1));
        // The shortcut's icon is saved to key + 1 ".jpg" off the main thread, so the test waits
        // for the file.
        await(() -> new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), (SLOT_1 + 1) + ".jpg").exists());

        // A new EA must rebuild every slot's targetIntent from the preferences alone.
        panel = openPanel();
        assertEquals(app, ((HiImageView) panel.findViewById(R.id.panel_1)).targetIntent.getComponent());
        assertEquals(link.getData(), ((HiImageView) panel.findViewById(R.id.panel_2)).targetIntent.getData());
        Intent operation = ((HiImageView) panel.findViewById(R.id.panel_3)).targetIntent;
        assertEquals(DA.class.getName(), operation.getComponent().getClassName());
        assertEquals("播放暂停", operation.getStringExtra("operation"));
        // The fourth slot was never filled, so it has no target.
        assertNull(((HiImageView) panel.findViewById(R.id.panel_4)).targetIntent);

        panel.findViewById(R.id.panel_1).performClick();
        assertEquals(app, shadowOf(panel).getNextStartedActivity().getComponent());
        // Launching a filled slot also closes the panel.
        assertTrue(panel.isFinishing());

        // nothing on this device opens the shortcut's link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The shortcut's link now fails to start; the panel stays open and shows cant_run.
        panel = openPanel();
        panel.findViewById(R.id.panel_2).performClick();
        assertFalse(panel.isFinishing());
        assertEquals(panel.getString(R.string.cant_run), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slotMenuChangesTheIconAndDeletes() throws Exception {
        ComponentName app = new ComponentName("com.example.notes", "com.example.notes.Main");
        EA panel = openPanel();
        HiImageView slot = panel.findViewById(R.id.panel_1);
        slot.performLongClick();
        // A long press on an empty slot opens no menu.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        fill(panel, R.id.panel_1, appResult(app));
        slot.performLongClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.change_icon_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The change-icon request is for any image, with the slot's key as its request code.
        assertEquals(SLOT_1, pick.requestCode);

        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        // A 32×32 red PNG is served for the content URI that the picker result returns.
        shadowOf(panel.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(panel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The new picture is shown at once, and its file exists without waiting, unlike the
        // shortcut icon above.
        assertEquals(Color.RED, ((BitmapDrawable) slot.getDrawable()).getBitmap().getPixel(16, 16));
        File icon = new File(panel.getExternalFilesDir(null), SLOT_1 + ".jpg");
        assertTrue(icon.exists());

        panel = openPanel();
        HiImageView reopened = panel.findViewById(R.id.panel_1);
        // The reloaded icon is awaited until its bitmap is as wide as the slot, so the test reads
        // the loaded icon and not the one shown first.
        await(() -> reopened.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) reopened.getDrawable()).getBitmap().getWidth() == reopened.getWidth());
        int pixel = ((BitmapDrawable) reopened.getDrawable()).getBitmap().getPixel(16, 16);
        // The reloaded pixel is checked within a range, not exactly, since it went through the
        // saved .jpg file.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

        reopened.performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete_btn).performClick();
        // Delete clears the target, brings back the (+) icon and removes all three preference
        // keys.
        assertNull(reopened.targetIntent);
        assertEquals(R.drawable.ic_add_black_24dp, iconOf(reopened));
        assertFalse(PanelApplication.prefs.contains(SLOT_1 + ""));
        assertFalse(PanelApplication.prefs.contains(SLOT_1 + "c"));
        assertFalse(PanelApplication.prefs.contains(SLOT_1 + "f"));
        // The icon file is deleted off the main thread, so the test waits for it to go.
        await(() -> !icon.exists());
    }

    static void touch(View bar, int action, float x) {
        // y is fixed at 1; the bars read only x.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 1, 0));
    }

    @Test
    public void volumeFollowsTheBarAndTheButton() {
        EA panel = openPanel();
        AudioManager audio = (AudioManager) panel.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        View bar = panel.findViewById(R.id.volume_bar);
        ImageView button = panel.findViewById(R.id.volume_off_btn);

        // The touch is three fifths along the bar. With a width of 500 that is x = 300; if the
        // stream's max were 15, the volume would be (int)(0.6 × 15) = 9.
        int x = bar.getWidth() * 3 / 5;
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        assertEquals((int) (x / (float) bar.getWidth() * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bar shows its level through its right padding: width − x, here 500 − 300 = 200.
        assertEquals(bar.getWidth() - x, bar.getPaddingRight());
        assertEquals(R.drawable.ic_volume_up_black_24dp, iconOf(button));

        // the host's AudioManager ignores ADJUST_TOGGLE_MUTE: the volume is set as a device reports it
        button.performClick();
        assertEquals(R.drawable.ic_volume_off_black_24dp, iconOf(button));
        // Muted, the right padding is the full width, so the bar is empty.
        assertEquals(bar.getWidth(), bar.getPaddingRight());
        // Setting the volume to 0 by hand makes the next click see a muted stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        button.performClick();
        assertEquals(R.drawable.ic_volume_up_black_24dp, iconOf(button));
    }

    @Test
    public void brightnessFollowsTheBarAndTheButton() throws Exception {
        EA panel = openPanel();
        View bar = panel.findViewById(R.id.brightness_bar);
        ImageView button = panel.findViewById(R.id.auto_brightness_btn);

        // Down at 0.8 and a move to 0.5: the latest x sets the level.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.8f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.5f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(panel.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // While dragging, only the window's brightness follows the bar: (int)(0.5 × 255) = 127,
        // and 127/255 ≈ 0.498. The mode has already been set to manual.
        assertEquals((int) (0.5f * 255) / 255f, panel.getWindow().getAttributes().screenBrightness, 0.001f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.5f);
        // The system brightness setting is written only on UP, as 127 on the 0–255 scale.
        assertEquals((int) (0.5f * 255), Settings.System.getInt(panel.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        button.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(panel.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.ic_brightness_auto_black_24dp, iconOf(button));
        // In automatic mode the window override is −1, so the window follows the system brightness
        // again.
        assertEquals(-1f, panel.getWindow().getAttributes().screenBrightness, 0f);
        button.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(panel.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.ic_brightness_7_black_24dp, iconOf(button));
    }
}

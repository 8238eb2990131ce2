/*
 * Drives the settings screen (SA), the search-address dialog and the colour grid through
 * Robolectric, reading the values saved in PanelApplication.prefs and PrefsStore back from their
 * views. It checks what each click saves and which screen it starts. The last test follows one
 * picked colour from the grid into a panel opened afterwards. Native graphics mode makes draw()
 * paint real pixels, so colours are checked on drawn bitmaps.
 */
package me.pelmevex.hipanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** The settings (SA), the search address (EditDialog) and the panel colour (ThemeA). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void settingsShowTheSavedValuesAndOpenTheManagers() {
        // Only two keys are written, so the other four switches show their defaults: index 4
        // (centre alignment) expects false with no saved key, while index 5 (dark panel) reads the
        // saved true.
        PanelApplication.prefs.edit().putBoolean("volume_bar_visible", false).putBoolean("dark_mode", true).apply();
        SA settings = Robolectric.buildActivity(SA.class).setup().get();
        int[] switches = {R.id.volume_bar_switch, R.id.brightness_bar_switch, R.id.search_bar_switch,
                R.id.app_panel_switch, R.id.panel_align_center_switch, R.id.dark_panel_switch};
        boolean[] shown = {false, true, true, true, false, true};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(shown[i], ((Switch) settings.findViewById(switches[i])).isChecked());
        }
        assertEquals("HiPanel 1.0", ((TextView) settings.findViewById(R.id.version_text)).getText().toString());

        // Paired by index with opened: clicking rows[i] must start opened[i].
        int[] rows = {R.id.prev_app_manager, R.id.search_bar_manager, R.id.panel_color_manager};
        Class<?>[] opened = {BlackA.class, EditDialog.class, ThemeA.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the queued intent off the queue, so each pass sees only
            // the start caused by its own click.
            assertEquals(opened[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void switchesSaveNothingWithoutTheCallersValidFlag() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Set on the package manager's own record before SA is built, so the screen's check reads
        // these signatures.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app).signatures =
                new Signature[]{new Signature("3082")};
        // null stands for an absent extra and "0" for a present but different one; in both cases
        // the click must leave no "dark_mode" key, not even false.
        for (String flag : new String[]{null, "0"}) {
            SA settings = Robolectric.buildActivity(SA.class, new Intent().putExtra("from_flag", flag)).setup().get();
            settings.findViewById(R.id.dark_panel_switch).performClick();
            assertFalse(PanelApplication.prefs.contains("dark_mode"));
        }
        // this build's name and signature are not the expected ones
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Each call builds a fresh dialog and overwrites the address it shows with the typed text.
     */
    private static EditDialog openEditDialog(String typed) {
        EditDialog dialog = Robolectric.buildActivity(EditDialog.class).setup().get();
        ((EditText) dialog.findViewById(R.id.search_engine_url)).setText(typed);
        return dialog;
    }

    @Test
    public void searchAddressIsShownAndOnlyANewOneSaved() {
        PrefsStore.saveSearchUrl("https://a.example/?q=%s");
        EditDialog dialog = Robolectric.buildActivity(EditDialog.class).setup().get();
        assertEquals("https://a.example/?q=%s", ((EditText) dialog.findViewById(R.id.search_engine_url)).getText().toString());

        dialog = openEditDialog("https://b.example/?q=%s");
        // Cancel and an empty save both close the dialog, yet neither changes the stored address,
        // so the check at 89 still finds the seeded one.
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(dialog.isFinishing());
        dialog = openEditDialog("");
        dialog.findViewById(R.id.save_btn).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("https://a.example/?q=%s", PrefsStore.getSearchUrl());

        // Only a non-empty new entry replaces the stored address.
        openEditDialog("https://b.example/?q=%s").findViewById(R.id.save_btn).performClick();
        assertEquals("https://b.example/?q=%s", PrefsStore.getSearchUrl());
    }

    @Test
    public void panelColourIsTickedSavedAndOpenedIn() {
        // Listed in the grid's child order; index 10 is accent_red, matching the saved
        // R.style.red, so only child 10 should carry the tick.
        int[] colors = {R.color.colorAccent, R.color.accent_blue, R.color.accent_blue_grey, R.color.accent_brown,
                R.color.accent_cyan, R.color.accent_green, R.color.accent_indigo, R.color.accent_orange,
                R.color.accent_pink, R.color.accent_purple, R.color.accent_red, R.color.accent_black};
        PrefsStore.saveTheme(R.style.red);
        ThemeA themes = Robolectric.buildActivity(ThemeA.class).setup().get();
        GridLayout grid = themes.findViewById(R.id.color_grid);
        assertEquals(12, grid.getChildCount());
        for (int i = 0; i < 12; i++) {
            View circle = grid.getChildAt(i);
            // Sized to the laid-out circle; createBitmap throws if layout left it at zero width or
            // height.
            Bitmap drawn = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
            circle.draw(new Canvas(drawn));
            // above the tick's dot
            assertEquals(themes.getColor(colors[i]), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 6));
            // The tick is the ImageView's own drawable, the circle is its background, so only
            // child 10 has a non-null drawable.
            assertEquals(i == 10, ((ImageView) circle).getDrawable() != null);
            // a copy of the circle's drawable keeps its colour too: the circles share no tint
            Drawable copy = circle.getBackground().getConstantState().newDrawable();
            // A new drawable has empty bounds and would draw nothing, leaving the earlier picture,
            // including child 10's tick, at the centre pixel.
            copy.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
            copy.draw(new Canvas(drawn));
            assertEquals(themes.getColor(colors[i]), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        }

        // Child 1 is accent_blue: the tick must move from child 10 to it and R.style.blue must be
        // saved.
        grid.getChildAt(1).performClick();
        assertNull(((ImageView) grid.getChildAt(10)).getDrawable());
        assertEquals(R.drawable.ic_check_black_24dp, PanelTest.iconOf((ImageView) grid.getChildAt(1)));
        assertEquals(R.style.blue, PrefsStore.getTheme());
        EA panel = PanelTest.openPanel();
        // The panel takes the saved theme when opened, showing the volume bar as a ColorDrawable
        // of the accent colour.
        assertEquals(themes.getColor(R.color.accent_blue),
                ((ColorDrawable) ((ImageView) panel.findViewById(R.id.volume_bar)).getDrawable()).getColor());
    }
}

/*
 * Finds this package's launcher activities through the package manager and starts each one with
 * the launcher's intent. Each screen is drawn into a PNG under target and its visible texts are
 * printed by the recursive texts helper. It then expects exactly two entries and checks the panel
 * (EA): its search row, both bars and nine empty app slots.
 */
package me.pelmevex.hipanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens each launcher entry of the manifest as the launcher does, draws its screen
 * into target/<Activity>.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp") // a common phone's screen
public class StartTest {

    @Test
    public void launcherEntriesOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's application class is in use, so its static prefs exist before any
        // activity reads them.
        assertTrue(app instanceof PanelApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        Map<String, Activity> shown = new HashMap<>();
        for (ResolveInfo entry : entries) {
            // A copy of the launcher intent aimed at one entry, with the new-task flag a launcher
            // adds.
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws ClassCastException if a resolved name is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs tasks posted during setup, so the drawn screen and the texts include their
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            String name = activity.getClass().getSimpleName();
            View screen = activity.getWindow().getDecorView();
            // Width and height come from the configured screen qualifiers; a zero size would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory; a missing target folder makes the
            // stream throw FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(name + ":" + texts(screen));
            // Keyed by simple class name, so two entries with the same simple name would count
            // once and fail the size check.
            shown.put(name, activity);
        }
        assertEquals(2, shown.size());

        // job 1: the panel opens with its search bar, nine empty slots and both bars
        Activity panel = shown.get("EA");
        int[] shownIds = {R.id.top_view, R.id.search_text, R.id.search_btn, R.id.app_panel,
                R.id.volume_bar, R.id.volume_off_btn, R.id.brightness_bar, R.id.auto_brightness_btn};
        for (int id : shownIds) {
            assertTrue(panel.findViewById(id).isShown());
        }
        ViewGroup slots = panel.findViewById(R.id.app_panel);
        assertEquals(9, slots.getChildCount());
        for (int i = 0; i < 9; i++) {
            HiImageView slot = (HiImageView) slots.getChildAt(i);
            assertTrue(slot.isShown());
            // A null targetIntent marks a slot with no app assigned.
            assertNull(slot.targetIntent);
        }
    }

    /**
     * Depth-first: a visible TextView (EditText and Button included) yields its text in brackets
     * without descending. A group concatenates its children, so shown texts A then B give " [A]
     * [B]". Children of a hidden group fail isShown and yield nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            return " [" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}

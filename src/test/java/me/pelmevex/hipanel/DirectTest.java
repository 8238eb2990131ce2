/*
 * Robolectric tests for DA, OA and PA, the activities that do their job inside onCreate and then
 * finish. Each test builds an intent, runs the activity through start, and checks what it started,
 * sent, added to the window manager or showed as a toast. The overlay tests feed touch paths
 * through stroke. openFirstSlot reuses PanelTest's helpers to fill the panel's first slot before
 * OA runs. PA's tests first call used, which gives each package a launcher activity and a
 * last-used time.
 */
package me.pelmevex.hipanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The jobs that act at once: operations (DA), the first slot (OA) and the previous app (PA). */
@RunWith(RobolectricTestRunner.class)
public class DirectTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the package manager; used and the signature test register activities, filters and
     * package info through it.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    // the system starts these and they finish in onCreate, so they are never resumed
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Only create() is run, so the test sees the state the activity leaves behind when it
        // finishes itself.
        T activity = Robolectric.buildActivity(type, intent).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private List<View> overlays() {
        // The shadow of the window manager records every view added to it, which is how the tests
        // see DA's overlay.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static void stroke(View view, int[][] points) {
        for (int i = 0; i < points.length; i++) {
            // The first point is a DOWN and the last an UP, with MOVE events in between. A single
            // point sends only DOWN, since the i == 0 test comes first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down time and meta state are 0; only the action and x, y matter to the overlay.
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, points[i][0], points[i][1], 0));
        }
    }

    @Test
    public void noTouchOverlayIsLiftedByACircleOnly() {
        ShadowSettings.setCanDrawOverlays(true);
        start(DA.class, new Intent().putExtra("operation", "禁止触摸"));
        // One full-screen overlay of the application-overlay type is expected after the no-touch
        // operation.
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);

        // Two straight horizontal strokes, one of three points and one of five, must leave the
        // overlay in place.
        stroke(overlay, new int[][]{{100, 100}, {150, 100}, {200, 100}});
        stroke(overlay, new int[][]{{100, 100}, {150, 100}, {200, 100}, {250, 100}, {300, 100}});
        assertEquals(1, overlays().size());
        // This path runs from (200,100) through the right, bottom and left points and ends at
        // (195,105), back near its start, so it closes a loop, and the overlay is removed.
        stroke(overlay, new int[][]{{200, 100}, {300, 200}, {200, 300}, {100, 200}, {195, 105}});
        assertEquals(0, overlays().size());
    }

    @Test
    public void noTouchWithoutOverlayPermissionOpensItsPage() {
        ShadowSettings.setCanDrawOverlays(false);
        DA operation = start(DA.class, new Intent().putExtra("operation", "禁止触摸"));
        Intent page = shadowOf(operation).getNextStartedActivity();
        // Without overlay permission DA opens the system's overlay permission page for this
        // package, as a package: URI, and adds no window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        assertEquals(0, overlays().size());
    }

    @Test
    public void mediaOperationsSendTheirKeyDownThenUp() {
        String[] operations = {"上一曲", "播放暂停", "下一曲"};
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        for (int i = 0; i < operations.length; i++) {
            start(DA.class, new Intent().putExtra("operation", operations[i]));
            // The shadow keeps every media key dispatched in this test, so each operation adds two
            // events. For i = 1 the list holds 4, and its own events are at indexes 2 and 3.
            List<KeyEvent> sent = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
            assertEquals(2 * i + 2, sent.size());
            assertEquals(KeyEvent.ACTION_DOWN, sent.get(2 * i).getAction());
            assertEquals(KeyEvent.ACTION_UP, sent.get(2 * i + 1).getAction());
            assertEquals(keys[i], sent.get(2 * i).getKeyCode());
            assertEquals(keys[i], sent.get(2 * i + 1).getKeyCode());
        }
    }

    // fills the panel's first slot as EA does, then lets OA open it
    private Intent openFirstSlot(Intent result) {
        // Clearing the preferences lets each call fill the first slot afresh, so what an earlier
        // call stored does not remain.
        PanelApplication.prefs.edit().clear().apply();
        EA panel = PanelTest.openPanel();
        PanelTest.fill(panel, R.id.panel_1, result);
        Bundle options = new Bundle();
        // This bundle goes in OA's "bundle" extra and must come back as the options of the start,
        // as checked below.
        options.putString("from", "gesture");
        OA first = start(OA.class, new Intent().putExtra("bundle", options));
        ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();
        // A null result means OA started nothing.
        if (started == null) {
            return null;
        }
        assertEquals("gesture", started.options.getString("from"));
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started.intent;
    }

    @Test
    public void firstSlotOpensAtOnce() {
        // An OA started without a bundle, before any slot is filled in this test, starts nothing.
        assertNull(shadowOf(start(OA.class, new Intent())).getNextStartedActivity());

        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        assertEquals(notes, openFirstSlot(PanelTest.appResult(notes)).getComponent());

        // An operation slot (cat_flag 2) is opened through DA, with the operation passed on as an
        // extra.
        Intent operation = openFirstSlot(new Intent().putExtra("cat_flag", 2).putExtra("operation", "下一曲"));
        assertEquals(DA.class.getName(), operation.getComponent().getClassName());
        assertEquals("下一曲", operation.getStringExtra("operation"));

        Bundle shortcut = new Bundle();
        shortcut.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL).setPackage("com.example.dial"));
        // A shortcut slot (cat_flag 1) starts the intent stored under EXTRA_SHORTCUT_INTENT, not a
        // component.
        Intent dial = openFirstSlot(new Intent().putExtra("cat_flag", 1).putExtra("shortcut_extras", shortcut));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("com.example.dial", dial.getPackage());
    }

    /**
     * The first name is the most recent: package i gets lastTimeUsed of now − 1000·i, so "com.a"
     * has now and "com.b" has now − 1000 ms. Each also gets a MAIN/LAUNCHER activity named
     * pkg.Main, so PA can build an intent for it.
     */
    private void used(String... recentFirst) {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager stats = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        for (int i = 0; i < recentFirst.length; i++) {
            ComponentName main = new ComponentName(recentFirst[i], recentFirst[i] + ".Main");
            packages.addActivityIfNotPresent(main);
            packages.addIntentFilterForActivity(main, launcherFilter(Intent.CATEGORY_LAUNCHER));
            stats.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(recentFirst[i]).setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                    .setLastTimeUsed(now - 1000 * i).build());
        }
    }

    /**
     * Filters carry MAIN, the given category and DEFAULT; with CATEGORY_HOME the activity counts
     * as a home app.
     */
    private static IntentFilter launcherFilter(String category) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void previousAppSkipsTheTwoRecentAndTheBlackListed() {
        // The black list is a string of package names, each ending in '&'.
        PanelApplication.prefs.edit().putString("prev_black_list", "com.c&").apply();
        used("com.a", "com.b", "com.c", "com.d", "com.e");
        Intent previous = shadowOf(start(PA.class, new Intent())).getNextStartedActivity();
        // Order a, b, c, d, e: the two most recent are skipped, com.c is on the list, so com.d is
        // the one started.
        assertEquals("com.d", previous.getComponent().getPackageName());
        assertTrue((previous.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void defaultBlackListHoldsThisAppSystemUiAndTheHomeApps() throws Exception {
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Main");
        packages.addActivityIfNotPresent(home);
        packages.addIntentFilterForActivity(home, launcherFilter(Intent.CATEGORY_HOME));
        // No black list is stored here, so PA uses its default one; of the packages after the two
        // most recent, only com.f is not on it.
        used("com.a", "com.b", "com.example.home", "com.android.systemui", app.getPackageName(), "com.f");
        assertEquals("com.f", shadowOf(start(PA.class, new Intent())).getNextStartedActivity().getComponent().getPackageName());
        // PA has stored the default list: this package, then the system UI, then the home app,
        // each ending in '&'.
        assertEquals(app.getPackageName() + "&com.android.systemui&com.example.home&",
                PanelApplication.prefs.getString("prev_black_list", null));
    }

    @Test
    public void noPreviousAppIsSaid() {
        used("com.a", "com.b");
        // With only two apps used, none is left after the two are skipped, so nothing starts and
        // no_prev_app is shown as a toast.
        assertNull(shadowOf(start(PA.class, new Intent())).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_prev_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usageAccessIsAskedOnlyBehindTheLicenceCheck() {
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("3082")};
        // With the package's signatures replaced and from_flag "0", PA starts nothing and shows no
        // toast.
        assertNull(shadowOf(start(PA.class, new Intent().putExtra("from_flag", "0"))).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}

/*
 * Robolectric tests for AA, which picks an app, a shortcut or an operation and returns it as
 * extras, and for BlackA, which edits a package list stored as names each ending in '&'.
 * installApps sets up the package manager before each test with four launcher entries, two of them
 * flagged as system apps, and one shortcut maker. It also installs three packages whose labels
 * BlackA shows. AA loads its lists on another thread, so openPicker waits for the loading image to
 * hide. BlackA gets its picks through AA results handed back by pick.
 */
package me.pelmevex.hipanel;

import static me.pelmevex.hipanel.PanelTest.await;
import static me.pelmevex.hipanel.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Picking an app, shortcut or operation (AA), and the previous-app black list (BlackA). */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    /**
     * Registers one result for the given intent. Labels are set as non-localized text so no
     * resources are needed, and the application flags decide whether AA lists the entry as a
     * system app.
     */
    private void addEntry(Intent intent, String pkg, String label, int flags) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.flags = flags;
        packages.addResolveInfoForIntent(intent, info);
    }

    /**
     * Installs a bare package whose label BlackA shows in place of its name.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
    }

    @Before
    public void installApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        addEntry(launcher, "com.example.zebra", "Zebra", 0);
        addEntry(launcher, "com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        addEntry(launcher, "com.example.apple", "apple", 0);
        addEntry(launcher, "com.android.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        addEntry(new Intent(Intent.ACTION_CREATE_SHORTCUT), "com.example.dial", "Direct dial", 0);
        install("com.a", "Alpha");
        install("com.b", "Beta");
        install("com.c", "Gamma");
    }

    private static AA openPicker(Intent intent) throws InterruptedException {
        AA picker = Robolectric.buildActivity(AA.class, intent).setup().get();
        // The loading image is hidden once AA's lists are in, so the test waits for that.
        await(() -> !picker.findViewById(R.id.loading_img).isShown());
        return picker;
    }

    private static View itemOf(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The parent of the first view with that text is taken as the row that handles clicks. If
        // none is found, get(0) throws.
        return (View) found.get(0).getParent();
    }

    @Test
    public void pickerTabsListSortedAppsAndReturnThePick() throws Exception {
        AA picker = openPicker(new Intent());
        ViewPager pager = picker.findViewById(R.id.add_item_pager);
        // Four tabs: third-party apps, system apps, shortcuts and operations, shown by the page
        // indexes used below.
        assertEquals(4, pager.getAdapter().getCount());
        // the manifest's own launcher entries are third-party apps too
        assertEquals(" [apple] [HiPanel] [HiPanel] [Zebra]", texts(pager.getChildAt(0)));
        // Entries flagged FLAG_SYSTEM appear only on the second tab.
        assertEquals(" [Camera] [Settings]", texts(pager.getChildAt(1)));

        picker.findViewById(R.id.operation_btn).performClick();
        // The operations button selects page 3.
        assertEquals(3, pager.getCurrentItem());
        // Only the selected tab's button has a background; changing the page through the pager
        // moves it too.
        assertNotNull(picker.findViewById(R.id.operation_btn).getBackground());
        assertNull(picker.findViewById(R.id.third_party_apps).getBackground());
        pager.setCurrentItem(1);
        assertNotNull(picker.findViewById(R.id.system_apps).getBackground());
        assertNull(picker.findViewById(R.id.operation_btn).getBackground());

        itemOf(picker, "Zebra").performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // An app pick returns cat_flag 0 with the package and class name of its launcher entry,
        // and AA finishes with RESULT_OK.
        assertEquals(0, result.getIntExtra("cat_flag", -1));
        assertEquals("com.example.zebra", result.getStringExtra("package"));
        assertEquals("com.example.zebra.Main", result.getStringExtra("class_name"));
        assertTrue(picker.isFinishing());

        picker = openPicker(new Intent());
        picker.findViewById(R.id.operation_btn).performClick();
        // The operations tab lists the no-touch operation, then previous, play/pause and next.
        assertEquals(" [禁止触摸] [上一曲] [播放暂停] [下一曲]",
                texts(((ViewPager) picker.findViewById(R.id.add_item_pager)).getChildAt(3)));
        itemOf(picker, "播放暂停").performClick();
        result = shadowOf(picker).getResultIntent();
        assertEquals(2, result.getIntExtra("cat_flag", -1));
        assertEquals("播放暂停", result.getStringExtra("operation"));
    }

    @Test
    public void shortcutMakerIsStartedAndItsResultHandedOn() throws Exception {
        AA picker = openPicker(new Intent());
        picker.findViewById(R.id.shortcuts_btn).performClick();
        itemOf(picker, "Direct dial").performClick();
        ShadowActivity.IntentForResult maker = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, maker.intent.getAction());
        assertEquals("com.example.dial.Main", maker.intent.getComponent().getClassName());
        // A shortcut entry starts its own ACTION_CREATE_SHORTCUT activity for a result with
        // request code 5.
        assertEquals(5, maker.requestCode);

        Uri number = Uri.parse("tel:123");
        // AA passes the maker's whole extras bundle on under shortcut_extras, with cat_flag 1, and
        // then finishes.
        shadowOf(picker).receiveResult(maker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL, number)));
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(1, result.getIntExtra("cat_flag", -1));
        Intent shortcut = result.getBundleExtra("shortcut_extras").getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(number, shortcut.getData());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void blackListPickerShowsOnlyTheAppTabs() throws Exception {
        AA picker = openPicker(new Intent().putExtra("add_black", true));
        // Opened with add_black, AA keeps only the two app tabs and hides the shortcut and
        // operation buttons.
        assertEquals(2, ((ViewPager) picker.findViewById(R.id.add_item_pager)).getAdapter().getCount());
        assertTrue(picker.findViewById(R.id.system_apps).isShown());
        assertFalse(picker.findViewById(R.id.shortcuts_btn).isShown());
        assertFalse(picker.findViewById(R.id.operation_btn).isShown());
    }

    /**
     * Clicks the add button, checks that AA was started with the given flag extra set, and hands
     * back a result holding only the package.
     */
    private static void pick(Activity list, String extra, String pkg) {
        list.findViewById(R.id.add_prev_black_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AA.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra(extra, false));
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("package", pkg));
    }

    @Test
    public void blackListIsShownEditedAndSaved() {
        // The stored list "com.a&com.b&" is shown by label, Alpha then Beta.
        PanelApplication.prefs.edit().putString("prev_black_list", "com.a&com.b&").apply();
        BlackA list = Robolectric.buildActivity(BlackA.class).setup().get();
        View items = list.findViewById(R.id.black_list_view);
        assertEquals(" [Alpha] [Beta]", texts(items));

        pick(list, "add_black", "com.c");
        // Picking com.c a second time adds nothing; the row and the stored name appear once.
        pick(list, "add_black", "com.c");
        assertEquals(" [Alpha] [Beta] [Gamma]", texts(items));
        // Each change is written to the preferences at once, before save is pressed.
        assertEquals("com.a&com.b&com.c&", PanelApplication.prefs.getString("prev_black_list", null));

        itemOf(list, "Beta").performLongClick();
        // The removal is shown only after the main looper runs what the long press posted.
        PanelTest.idle();
        assertEquals(" [Alpha] [Gamma]", texts(items));
        assertEquals("com.a&com.c&", PanelApplication.prefs.getString("prev_black_list", null));

        list.findViewById(R.id.save_list_btn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void whiteListIsEditedAndReturnedNotSaved() {
        // A white_list extra opens BlackA on that list, with the white-list title, and AA is asked
        // with add_white.
        BlackA list = Robolectric.buildActivity(BlackA.class, new Intent().putExtra("white_list", "com.a&")).setup().get();
        assertEquals(list.getString(R.string.breath_white_list_manager_title), list.getTitle());
        pick(list, "add_white", "com.b");
        assertEquals(" [Alpha] [Beta]", texts(list.findViewById(R.id.black_list_view)));
        // In this mode nothing is written to the preferences.
        assertFalse(PanelApplication.prefs.contains("prev_black_list"));

        list.findViewById(R.id.save_list_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Save returns the edited list in the same '&' form as the white_list result extra.
        assertEquals("com.a&com.b&", shadowOf(list).getResultIntent().getStringExtra("white_list"));
        assertTrue(list.isFinishing());
    }
}

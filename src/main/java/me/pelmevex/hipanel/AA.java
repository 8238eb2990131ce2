/*
 * Lets the user pick an app, shortcut or media control from a tabbed pager. Launcher activities
 * are queried on a background thread, split into system and third-party lists by the FLAG_SYSTEM
 * bit and sorted by label; the pages and tabs are then built on the UI thread. When started with
 * the "add_white" or "add_black" extra, only the two app pages exist and the shortcut and
 * operation tabs are hidden. A result for request code 5 is passed back to the caller as shortcut
 * extras.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AA extends Activity {
    private PackageManager packageManager;
    private ViewPager pager;

    /**
     * Filled by loadApps on the worker thread and read only after runOnUiThread hands control
     * back, so the UI never sees a half-filled list.
     */
    private List<AppInfo> systemApps = new ArrayList<>();
    private List<AppInfo> thirdPartyApps = new ArrayList<>();

    private TextView tabThirdParty;
    private TextView tabSystem;
    private TextView tabShortcuts;
    private TextView tabOperation;
    private ImageView loadingView;

    /**
     * Either flag being true means the caller is choosing an entry for a package list, so only app
     * pages are offered.
     */
    private boolean addWhite;
    private boolean addBlack;

    /**
     * Each page object is the prebuilt View itself, which is why isViewFromObject compares by
     * identity and destroyItem can remove the same instance later.
     */
    private class TabPagerAdapter extends PagerAdapter {
        List<View> pages;

        TabPagerAdapter(List<View> v) {
            pages = v;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

    }

    /**
     * Inflated with no parent and given its own linear layout manager; the adapter gets 0 as its
     * third argument, while BlackA passes 1.
     */
    private RecyclerView createAppList(List<AppInfo> appList) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        RecyclerView appListView = (RecyclerView) layoutInflater.inflate(R.layout.my_recycler_view, null);
        appListView.setLayoutManager(new LinearLayoutManager(this));
        AppListAdapter appListAdapter = new AppListAdapter(appList, this, 0);
        appListView.setAdapter(appListAdapter);
        return appListView;
    }

    private void setupPager() {
        pager = findViewById(R.id.add_item_pager);

        List<View> pages = new ArrayList<>();
        pages.add(createAppList(thirdPartyApps));
        pages.add(createAppList(systemApps));
        // Page order (0 third-party, 1 system, 2 shortcuts, 3 media controls) must match the
        // indexes used in onPageSelected and in the tab click listener.
        if (!addBlack && !addWhite) {
            pages.add(createAppList(getShortcuts()));
            pages.add(createAppList(getMediaControls()));
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TextView tab;
                // Any position of 3 or more falls through to the operation tab.
                if (position == 0) {
                    tab = tabThirdParty;
                } else if (position == 1) {
                    tab = tabSystem;
                } else if (position == 2) {
                    tab = tabShortcuts;
                } else {
                    tab = tabOperation;
                }
                selectTab(tab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(pages);
        pager.setAdapter(tabPagerAdapter);
    }

    /**
     * Tabs are matched by identity, so the one passed in gets the selected background and every
     * other tab has its background cleared.
     */
    private void selectTab(View selected) {
        List<View> tabs = new ArrayList<>();
        tabs.add(tabThirdParty);
        tabs.add(tabSystem);
        tabs.add(tabShortcuts);
        tabs.add(tabOperation);
        for (View tab: tabs) {
            if (tab == selected)
                tab.setBackgroundResource(R.drawable.tab_bkg_selected);
            else
                tab.setBackground(null);
        }
    }

    private void showLoading() {
        // hideLoading reads the view stored here, so showLoading must run before it.
        loadingView = findViewById(R.id.loading_img);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rote_animation);
        loadingView.startAnimation(rotate);
    }

    private void hideLoading() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    private void setupTabs() {
        tabThirdParty = findViewById(R.id.third_party_apps);
        tabSystem = findViewById(R.id.system_apps);
        tabShortcuts = findViewById(R.id.shortcuts_btn);
        tabOperation = findViewById(R.id.operation_btn);
        // The hidden tabs still get the click listener, but they cannot be tapped while gone, and
        // the pager then has only two pages.
        if (addBlack || addWhite) {
            tabShortcuts.setVisibility(View.GONE);
            tabOperation.setVisibility(View.GONE);
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(v);
                if (v == tabThirdParty) {
                    pager.setCurrentItem(0, true);
                } else if (v == tabSystem) {
                    pager.setCurrentItem(1, true);
                } else if (v == tabShortcuts) {
                    pager.setCurrentItem(2, true);
                } else {
                    pager.setCurrentItem(3, true);
                }
            }
        };
        tabThirdParty.setOnClickListener(listener);
        tabSystem.setOnClickListener(listener);
        tabShortcuts.setOnClickListener(listener);
        tabOperation.setOnClickListener(listener);
    }

    /**
     * Four fixed entries of type 2 with no package or class name; labels and icons are paired by
     * index, and the loop length comes from labels.
     */
    private List<AppInfo> getMediaControls() {
        List<AppInfo> mediaControls = new ArrayList<>();
        String[] labels = {"禁止触摸", "上一曲", "播放暂停", "下一曲"};
        int[] icons = {R.mipmap.notouch, R.mipmap.music_prev, R.mipmap.music_play, R.mipmap.music_next};
        for (int i = 0; i < labels.length; i ++) {
            AppInfo appInfo = new AppInfo();
            appInfo.label = labels[i];
            appInfo.icon = getDrawable(icons[i]);
            appInfo.type = 2;
            mediaControls.add(appInfo);
        }
        return mediaControls;
    }

    private void loadApps() {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // One app with several launcher activities yields several entries, one per activity.
        List<ResolveInfo> packs = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo p: packs) {
            AppInfo appInfo = new AppInfo();
            // Concatenating with an empty string turns the CharSequence label into a String.
            appInfo.label = p.loadLabel(packageManager) + "";
            appInfo.packageName = p.activityInfo.packageName;
            appInfo.icon = p.loadIcon(packageManager);
            appInfo.className = p.activityInfo.name;
            appInfo.type = 0;
            // Any entry with the system flag bit set goes to systemApps; every other entry goes to
            // thirdPartyApps.
            List<AppInfo> which = (p.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ?
                                    systemApps : thirdPartyApps;
            which.add(appInfo);
        }
        // Sorting happens once, after both lists are complete.
        Collections.sort(thirdPartyApps, new AppLabelComparator());
        Collections.sort(systemApps, new AppLabelComparator());
    }

    private List<AppInfo> getShortcuts() {
        List<AppInfo> shortcuts = new ArrayList<>();

        // Returns activities that answer ACTION_CREATE_SHORTCUT, typed 1 and left in the order the
        // package manager gives them.
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> packageList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        for (ResolveInfo shortcut : packageList) {
            AppInfo appInfo = new AppInfo();
            appInfo.icon = shortcut.activityInfo.loadIcon(packageManager);
            appInfo.label = shortcut.activityInfo.loadLabel(packageManager) + "";
            appInfo.packageName = shortcut.activityInfo.packageName;
            appInfo.className = shortcut.activityInfo.name;
            appInfo.type = 1;
            shortcuts.add(appInfo);
        }
        return shortcuts;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 5 that carries extras ends the activity; with
        // null extras the picker stays open.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Intent result = new Intent();
                // The caller gets the whole extras bundle under "shortcut_extras", with "cat_flag"
                // set to 1.
                result.putExtra("cat_flag", 1);
                result.putExtra("shortcut_extras", extras);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    private class AppLabelComparator implements Comparator<AppInfo> {
        public int compareLabels(AppInfo a1, AppInfo a2) {
            // A new Chinese-locale Collator is made for every comparison, so labels sort by that
            // locale's rules.
            Collator ct = Collator.getInstance(Locale.CHINA);
            return ct.compare(a1.label, a2.label);
        }

        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            return compareLabels(o1, o2);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        // Both extras default to false, which gives the full four-page picker.
        addWhite = getIntent().getBooleanExtra("add_white", false);
        addBlack = getIntent().getBooleanExtra("add_black", false);

        packageManager = getPackageManager();
        showLoading();
        // The package manager queries run off the UI thread; setupPager, setupTabs and hideLoading
        // are posted back because they touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadApps();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pager is built first because its page count depends on the flags
                        // that setupTabs also uses to hide tabs.
                        setupPager();
                        setupTabs();
                        hideLoading();
                    }
                });
            }
        }).start();

    }
}

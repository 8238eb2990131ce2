/*
 * Edits a list of package names kept as one string in which each name ends with '&'. With a
 * "white_list" extra it works in white mode: it sets a different title and returns the edited
 * string as "white_list" when saved. Otherwise it loads the black list through PrefsStore into
 * PanelApplication.prevBlackList and writes it back after every add or remove. The add button
 * opens AA for a pick, and the returned "package" is appended unless already present.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BlackA extends Activity {
    // Package names, each followed by '&'
    private String packageList;
    /**
     * Seeded in loadList and handed to the adapter; later additions go through adapter.addItem.
     */
    private List<AppInfo> appList;
    private AppListAdapter adapter;
    private boolean whiteMode;

    /**
     * Used both to launch AA and to recognise its reply in onActivityResult.
     */
    private int requestCode = 25;

    private void setupButtons() {
        ImageView addBtn = findViewById(R.id.add_prev_black_btn);
        ImageView saveBtn = findViewById(R.id.save_list_btn);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click that is not on the add button is treated as save.
                if (v.getId() == R.id.add_prev_black_btn) {
                    Intent intent = new Intent(v.getContext(), AA.class);
                    intent.putExtra(whiteMode ? "add_white" : "add_black", true);
                    startActivityForResult(intent, requestCode);
                }
                else {
                    // Black mode returns nothing here because each edit was already persisted.
                    if (whiteMode) {
                        Intent res = new Intent();
                        res.putExtra("white_list", packageList);
                        setResult(RESULT_OK, res);
                    }
                    finish();
                }
            }
        };
        addBtn.setOnClickListener(listener);
        saveBtn.setOnClickListener(listener);
    }

    private void setupList(List<AppInfo> appList) {
        RecyclerView blackList = findViewById(R.id.black_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        blackList.setLayoutManager(layoutManager);
        adapter = new AppListAdapter(appList, this, 1);
        blackList.setAdapter(adapter);
    }

    private void loadList() {
        String extra = getIntent().getStringExtra("white_list");
        if (extra != null) {
            setTitle(R.string.breath_white_list_manager_title);
            whiteMode = true;
        } else {
            PrefsStore.loadBlackList();
            extra = PanelApplication.prevBlackList;
        }
        packageList = extra;
        // An empty string gives no items; "com.a&com.b&" splits into two names because Java drops
        // the trailing empty piece.
        if (!"".equals(packageList)) {
            for (String pack: packageList.split("&")) {
                appList.add(createAppInfo(pack));
            }
        }
        setupList(appList);
    }

    private void addPackage(String pkg) {
        // The leading '&' lets the first name match too: for list "com.a&com.b&" and pkg "com.b",
        // "&com.a&com.b&" contains "&com.b&", so nothing is added, while pkg "a" does not match
        // "com.a".
        if (("&" + packageList).contains("&" + pkg + "&"))
            return;
        // Appending with a trailing '&' keeps the string's format.
        packageList = packageList + pkg + "&";
        adapter.addItem(createAppInfo(pkg));
        if (!whiteMode) {
            PanelApplication.prevBlackList = packageList;
            PrefsStore.saveBlackList();
        }
    }

    /**
     * For a package that is not installed, only packageName is set and the label and icon stay
     * unset.
     */
    private AppInfo createAppInfo(String pkg) {
        PackageManager manager = getPackageManager();
        ApplicationInfo info = null;
        try {
            info = manager.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = pkg;
        if (info != null) {
            appInfo.label = info.loadLabel(manager).toString();
            appInfo.icon = info.loadIcon(manager);
        }
        return appInfo;
    }

    void removePackage(String pkg) {
        // Example: "com.a&com.b&" without com.a becomes "&com.a&com.b&", then "&com.b&", then
        // "com.b&" after dropping the added '&'.
        packageList = ("&" + packageList).replace("&" + pkg + "&", "&").substring(1);
        if (!whiteMode) {
            PanelApplication.prevBlackList = packageList;
            PrefsStore.saveBlackList();
        }
    }

    @Override
    protected void onActivityResult(int requestCodeIn, int resultCode, Intent data) {
        super.onActivityResult(requestCodeIn, resultCode, data);
        if (requestCodeIn == requestCode && resultCode == RESULT_OK) {
            // A reply without a "package" extra is ignored.
            String pkg = data.getStringExtra("package");
            if (pkg != null) {
                addPackage(pkg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black);

        // The list must exist before loadList adds to it.
        appList = new ArrayList<>();
        loadList();

        setupButtons();
    }
}

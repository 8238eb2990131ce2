/*
 * Binds a list of AppInfo entries to RecyclerView rows, and the mode given at construction makes
 * each row either pick an entry or remove it. In pick mode a click turns the entry into a result
 * Intent for the hosting activity and finishes it, or, for shortcut entries, starts a
 * shortcut-creation activity whose result returns to the activity the row's view belongs to. In
 * remove mode a long click deletes the entry from the list, notifies the RecyclerView and asks the
 * hosting BlackA activity to drop the package. The list is used by reference, so addItem and
 * removeItem change the caller's list too.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * Backing list, held by reference; indexes in it are the adapter positions.
     */
    private List<AppInfo> items;
    private Activity activity;
    private int mode; // 0: pick an item on click, otherwise remove an item on long click

    /**
     * The activity receives setResult in pick mode and must be a BlackA in remove mode, since
     * removeItem casts it.
     */
    AppListAdapter(List<AppInfo> items, Activity activity, int mode) {
        this.items = items;
        this.activity = activity;
        this.mode = mode;
    }

    private void attachClickListener(final AppViewHolder holder) {
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, so earlier inserts or
                // removals cannot make it point at the wrong entry.
                int pos = holder.getAdapterPosition();
                AppInfo appInfo = items.get(pos);
                Intent result = null;
                if (appInfo.type == 0) {
                    result = new Intent();
                    result.putExtra("package", appInfo.packageName);
                    result.putExtra("class_name", appInfo.className);
                    // cat_flag 0 marks a plain activity result; type 2 entries put 2 under the
                    // same key.
                    result.putExtra("cat_flag", 0);
                } else if (appInfo.type == 1) {
                    // The view's context must be an AA instance; the shortcut activity's result is
                    // delivered back to it with request code 5.
                    Activity shortcutPickerActivity = (AA) v.getContext();
                    final Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    shortcutIntent.setComponent(new ComponentName(appInfo.packageName, appInfo.className));
                    try {
                        // If the target activity cannot be started, the exception is caught and a
                        // short toast is shown instead of crashing.
                        shortcutPickerActivity.startActivityForResult(shortcutIntent, 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(shortcutPickerActivity, R.string.limited_tips, Toast.LENGTH_SHORT).show();
                    }
                    // Returns without setResult or finish, so the activity stays open for the
                    // shortcut activity's result to be delivered to it.
                    return;
                } else if (appInfo.type == 2) {
                    result = new Intent();
                    result.putExtra("cat_flag", appInfo.type); // type: 2
                    result.putExtra("operation", appInfo.label);
                } else {
                    // Unknown types are ignored and the activity stays open.
                    return;
                }
                // Finishing right after setResult hands the result to the activity that started
                // this one.
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
    }

    private void attachLongClickListener(final AppViewHolder holder) {
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                removeItem(pos);
                // Returning false reports the long click as not consumed, so other long-click
                // handling can still run.
                return false;
            }
        });
    }

    /**
     * The entry is read before removal because the package name is needed after it is gone;
     * removing before notifyItemRemoved lets the RecyclerView see the new size.
     */
    private void removeItem(int pos) {
        AppInfo appInfo = items.get(pos);
        items.remove(pos);
        notifyItemRemoved(pos);
        ((BlackA) activity).removePackage(appInfo.packageName);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        AppInfo item = items.get(pos);
        AppViewHolder appViewHolder = ((AppViewHolder) holder);
        appViewHolder.icon.setImageDrawable(item.icon);
        appViewHolder.appName.setText(item.label);
    }

    /**
     * Appends at the end and notifies only the new last position, e.g. index 3 after the list
     * grows from 3 to 4 items.
     */
    void addItem(AppInfo item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView appName;
        LinearLayout itemLayout;
        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.pkg_icon);
            appName = itemView.findViewById(R.id.pkg_app_name);
            itemLayout = itemView.findViewById(R.id.list_item_layout);
        }
    }

    /**
     * Listeners are attached once per created holder rather than per bind, so a recycled row keeps
     * a single listener; mode picks which one.
     */
    public AppViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pkg_item, parent, false);
        final AppViewHolder holder = new AppViewHolder(itemView);
        if (this.mode == 0) {
            attachClickListener(holder);
        } else {
            attachLongClickListener(holder);
        }
        return holder;
    }

}

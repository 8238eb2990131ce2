/*
 * Stand-in for the support library's RecyclerView, which no registry here serves: a vertically
 * scrolling list that creates and binds a view for each of the adapter's items and follows the
 * adapter's insert and remove notices. Only the members that HiPanel calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout list;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list);
    }

    public void setLayoutManager(LayoutManager layout) {
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            insert(i);
        }
    }

    private void insert(int position) {
        ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        holders.add(position, holder);
        list.addView(holder.itemView, position == 0 ? 0 : list.indexOfChild(holders.get(position - 1).itemView) + 1);
        renumber();
        adapter.onBindViewHolder(holder, position);
    }

    // like the real one, the view leaves at the next layout, not within the notice
    private void remove(int position) {
        final View gone = holders.remove(position).itemView;
        post(new Runnable() {
            @Override
            public void run() {
                list.removeView(gone);
            }
        });
        renumber();
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).position = i;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public final void notifyItemInserted(int position) {
            if (recyclerView != null) {
                recyclerView.insert(position);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null) {
                recyclerView.remove(position);
            }
        }
    }
}

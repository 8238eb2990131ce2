package me.pelmevex.hipanel;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

// A panel item: a slot, or a bar that shows its level left of its right padding
public class HiImageView extends ImageView {
    Intent targetIntent;
    Drawable customIcon;

    public HiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // shows the (+) icon of an empty item
    void resetIcon() {
        customIcon = null;
        setImageResource(R.drawable.ic_add_black_24dp);
    }

    void resetTarget() {
        targetIntent = null;
    }
}

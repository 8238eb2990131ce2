/*
 * Theme picker: builds one coloured circle per accent colour in a grid, puts a check on the circle
 * whose theme matches the saved theme, and on a tap moves the check to that circle and saves its
 * theme. colorResIds and themeResIds are parallel arrays, so index i in one must match index i in
 * the other and both need the same length.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

public class ThemeA extends Activity {

    /**
     * The circle currently showing the check; null while the saved theme matches none of the
     * circles.
     */
    private ImageView selectedView;

    /**
     * Circle colours in grid order; each entry pairs with themeResIds at the same index.
     */
    private int[] colorResIds = {
            R.color.colorAccent,
            R.color.accent_blue,
            R.color.accent_blue_grey,
            R.color.accent_brown,
            R.color.accent_cyan,
            R.color.accent_green,
            R.color.accent_indigo,
            R.color.accent_orange,
            R.color.accent_pink,
            R.color.accent_purple,
            R.color.accent_red,
            R.color.accent_black,
    };

    /**
     * Theme styles saved by PrefsStore.saveTheme; the first entry is also PrefsStore.getTheme's
     * default.
     */
    private int[] themeResIds = {
            R.style.defaultTheme,
            R.style.blue,
            R.style.blue_grey,
            R.style.brown,
            R.style.cyan,
            R.style.green,
            R.style.indigo,
            R.style.orange,
            R.style.pink,
            R.style.purple,
            R.style.red,
            R.style.black,
    };

    private void populateColors() {
        final int themeId = PrefsStore.getTheme();
        final GridLayout colorGrid = findViewById(R.id.color_grid);
        for (int index = 0; index < colorResIds.length; index++) {
            // A fresh drawable per circle; the mutate call below keeps each tint from spreading
            // through shared drawable state to the other circles.
            Drawable circleOval = getDrawable(R.drawable.circle_color);
            if (circleOval != null) {
                final int colorResId = colorResIds[index];
                ImageView imageView = new ImageView(this);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                // Square of 50 dp with margins a quarter of its width, e.g. 25 px on each side
                // when dpToPx returns 100.
                int width = DisplayUtil.dpToPx(this, 50.0f);
                layoutParams.width = width;
                layoutParams.height = width;
                int margin = width / 4;
                layoutParams.topMargin = margin;
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                layoutParams.bottomMargin = margin;
                int color;
                // Context.getColor(int) exists from API 23; older versions use the Resources
                // method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    color = getColor(colorResId);
                } else {
                    color = getResources().getColor(colorResId);
                }
                circleOval.mutate().setTint(color);
                imageView.setBackground(circleOval);
                // The initially checked circle is chosen by comparing theme ids, not colours.
                if (themeResIds[index] == themeId) {
                    imageView.setImageResource(R.drawable.ic_check_black_24dp);
                    selectedView = imageView;
                }
                // Copied to a final local so the anonymous listener can capture this iteration's
                // index.
                final int themeIndex = index;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the old check first keeps exactly one circle marked.
                        if (selectedView != null) {
                            selectedView.setImageDrawable(null);
                        }
                        selectedView = (ImageView) v;
                        selectedView.setImageResource(R.drawable.ic_check_black_24dp);
                        // Only the preference is written; nothing here reapplies the theme to
                        // screens already open.
                        PrefsStore.saveTheme(themeResIds[themeIndex]);
                    }
                });
                colorGrid.addView(imageView, layoutParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        populateColors();
    }

}

/*
 * Converts dp to pixels by display density, rounding half up.
 */
package me.pelmevex.hipanel;

import android.content.Context;

class DisplayUtil {

    static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

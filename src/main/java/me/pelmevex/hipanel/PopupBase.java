/*
 * Base for popups: createPopup builds a PopupWindow with a transparent background that accepts
 * touches and closes on outside touches, then passes the layout and window to the subclass's
 * setupPopup before returning the window for the caller to show.
 */
package me.pelmevex.hipanel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

public abstract class PopupBase {

    PopupBase() { }

    PopupWindow createPopup(View layout, int width, int height, boolean focusable) {
        PopupWindow popupWindow = new PopupWindow(layout, width, height, focusable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        setupPopup(layout, popupWindow);
        return popupWindow;
    }

    protected abstract void setupPopup(View layout, PopupWindow popupWindow);

}

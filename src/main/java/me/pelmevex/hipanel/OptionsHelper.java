package me.pelmevex.hipanel;

import android.app.ActivityOptions;
import android.os.Bundle;
import android.view.View;

class OptionsHelper {

    // the launched activity scales up from the tapped view
    static Bundle makeOptions(View view) {
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
    }
}

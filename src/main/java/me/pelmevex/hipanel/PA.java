/*
 * Records from_flag in PanelApplication, then starts the intent PrevAppFinder returns, with
 * options from the "bundle" extra. It finishes immediately in every case and starts nothing when
 * no intent is found.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PA extends Activity {
    private void launchProxyTarget(Bundle optionsBundle) {
        Intent proxyIntent = PrevAppFinder.getPreviousAppIntent(getApplicationContext());

        if (null == proxyIntent) {
            return;
        }

        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(proxyIntent, optionsBundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PanelApplication.fromFlag = getIntent().getStringExtra("from_flag");

        Bundle optionsBundle = getIntent().getBundleExtra("bundle");

        launchProxyTarget(optionsBundle);

        finish();
    }
}

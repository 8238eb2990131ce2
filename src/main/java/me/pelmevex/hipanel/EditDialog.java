/*
 * Lets the user edit the web search URL template that EA's search uses. The field starts with the
 * saved template when there is one. Save stores the text only if it is non-empty, so clearing the
 * field keeps the old template, and both buttons close the activity.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class EditDialog extends Activity {

    private void setupViews() {
        final EditText searchUrl = findViewById(R.id.search_engine_url);
        final TextView cancelBtn = findViewById(R.id.cancel_btn);
        final TextView saveBtn = findViewById(R.id.save_btn);
        String savedSearchUrl = PrefsStore.getSearchUrl();

        if (!"".equals(savedSearchUrl)) {
            searchUrl.setText(savedSearchUrl);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                // Cancel, like Save with empty text, just closes the dialog.
                if (id == R.id.save_btn) {
                    String url = searchUrl.getText().toString();

                    if (!"".equals(url)) {
                        PrefsStore.saveSearchUrl(url);
                    }
                }

                finish();
            }
        };

        cancelBtn.setOnClickListener(clickListener);
        saveBtn.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_dialog);
        setupViews();
    }
}

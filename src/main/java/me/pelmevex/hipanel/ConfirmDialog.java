/*
 * Base for confirmation dialogs: constructing a subclass at once builds and shows an alert with
 * the app icon and name as title, and the positive button calls the subclass's onConfirm. With
 * withButtons false the dialog shows only the message.
 */
package me.pelmevex.hipanel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

abstract class ConfirmDialog {

    /**
     * The dialog is shown from the constructor; onConfirm can only run later, on a button click,
     * after the subclass constructor has finished.
     */
    ConfirmDialog(Context context, String content, String okStr, String cancelStr, boolean withButtons) {
        showDialog(context, content, okStr, cancelStr, withButtons);
    }

    private void showDialog(Context context, String content, String okStr, String cancelStr, boolean withButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_hipanel);
        builder.setTitle(R.string.app_name);
        builder.setMessage(content);
        if (withButtons) {
            builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConfirm();
                }
            });
            builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only dismisses; onConfirm is not called.
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    abstract void onConfirm();

}

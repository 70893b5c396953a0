/*
 * Shows a confirm dialog. OK hands an empty Message to the given Handler.Callback, and the
 * callback's return value is ignored. Cancel has no listener, so it only closes the dialog.
 * showConfirm and showDialog are aliases of show.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * A confirm dialog with the message, OK and Cancel; OK calls onOk.handleMessage.
 */
public class DialogHelper {

    public static void show(Context context, String msg, final Handler.Callback onOk) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new empty Message carries no data, so onOk can only learn that OK was
                        // pressed.
                        onOk.handleMessage(new Message());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showConfirm(Context context, String msg, Handler.Callback onOk) {
        show(context, msg, onOk);
    }

    public static void showDialog(Context context, String msg, Handler.Callback onOk) {
        show(context, msg, onOk);
    }
}

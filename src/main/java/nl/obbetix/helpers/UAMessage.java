/*
 * Shows a modal alert with a single button, and reports the button press to the caller through a
 * Handler.
 */
package nl.obbetix.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * One-button alerts.
 */
public class UAMessage {

    private UAMessage() {
    }

    /**
     * The button sends an empty message to the handler.
     */
    public static void showAlert(Context context, String title, String text, String button, final Handler handler) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message always has what = 0, so a handler cannot tell which alert
                        // sent it.
                        handler.sendEmptyMessage(0);
                    }
                })
                .show();
    }
}

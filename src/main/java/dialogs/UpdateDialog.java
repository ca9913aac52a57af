/*
 * Shows an app-update prompt built from an AppVersion and passes the accept tap to the caller's
 * listener. For an optional update the dialog closes on an outside touch or on back. For a forced
 * update outside touches are ignored. Back events are then counted, each one showing a warning,
 * until one finishes the current activity.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import application.G;

import me.axbox.app.R;

import models.AppVersion;

public class UpdateDialog {

    Dialog dialog;
    private Context context;
    private View view;
    private OnUpdateClickListener updateClickListener;
    private AppVersion appVersion;

    /**
     * Counts back-key events while a forced update is shown; it is never reset during the dialog's
     * life.
     */
    private int backPressCount = 0;

    public UpdateDialog(Context context, AppVersion appVersion, OnUpdateClickListener updateClickListener) {
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        this.context = context;
        this.appVersion = appVersion;
        this.updateClickListener = updateClickListener;
    }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        // A forced update turns off outside-touch cancelling so the prompt can't simply be tapped
        // away.
        if (!appVersion.isAndroidForceUpdate()) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
        Button btnAccept = (Button) dialog.findViewById(R.id.btnAccept);
        // An empty description falls back to a default message; any other text is shown as is.
        if (appVersion.getAndroidUpdateDescription().equals("")) {
            txtDescription.setText(R.string.msg_should_download);
        } else {
            txtDescription.setText(appVersion.getAndroidUpdateDescription());
        }

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The accept button only notifies the listener; it doesn't dismiss the dialog
                // itself.
                updateClickListener.setOnUpdateClickListener();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // For an optional update, back closes the dialog and the event is consumed.
                    if (!appVersion.isAndroidForceUpdate()) {
                        cancelDialog();
                        return true;
                    } else {
                        // Tracing from 0: the first three back events raise the count to 1, 2 and
                        // 3, each with a toast, and are consumed. The fourth sees 3 > 2, finishes
                        // the activity and returns false.
                        if (backPressCount > 2) {
                            G.currentActivity.finish();
                            return false;
                        } else {
                            backPressCount++;
                            Toast.makeText(context, context.getString(R.string.msg_cancel_force_update_error), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        });
    }

    public void cancelDialog() {
        dialog.dismiss();
    }

    public interface OnUpdateClickListener {
        void setOnUpdateClickListener();

        void setOnUpdateBazaarClickListener();
    }
}

/*
 * Shows a dialog with no title and a transparent background. It offers a retry action and
 * shortcuts to the system Wi-Fi picker and the data roaming settings. The constructor inflates the
 * layout and keeps the caller's retry listener. The fluent setters only record flags, so they must
 * be called before show(), which builds the Dialog, wires the buttons and installs a back-key
 * handler. Closing is left to the caller through cancelDialog(), which needs show() to have run
 * because the dialog field is set there.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import application.G;

import me.axbox.app.R;

public class ConnectionDialog {
    private View.OnClickListener retryClickListener;
    private Context context;
    private View contentView;
    Dialog dialog;
    /**
     * Both flags are read only in show(). A false cancelable overrides this one, because show()
     * then turns touch-outside cancelling off whatever this value is.
     */
    private boolean canceledOnTouchOutside = true;
    private boolean cancelable = true;
    private Button retryButton;
    private Button wifiButton;
    private Button dataButton;
    /**
     * Counts the back-key events the key listener sees. Nothing resets it, so the count carries
     * across repeated show() calls on one instance.
     */
    private int backPressCount = 0;

    public ConnectionDialog(Context context,View.OnClickListener retryClickListener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_connection, null);
        this.context = context;
        this.retryClickListener = retryClickListener;
    }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        if (!cancelable) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        retryButton = (Button) dialog.findViewById(R.id.btnRetry);
        wifiButton = (Button) dialog.findViewById(R.id.btnWifi);
        dataButton = (Button)dialog.findViewById(R.id.btnData);

        dialog.show();

        // The retry listener is attached as given. This class does not dismiss the dialog on
        // retry, so the caller decides whether to call cancelDialog().
        retryButton.setOnClickListener(retryClickListener);
        View.OnClickListener connectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both shortcut buttons and tells them apart by view id. Any
                // other id matches no case and does nothing.
                switch(view.getId()){
                    case R.id.btnWifi:{
                        Intent wifiIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                        context.startActivity(wifiIntent);
                        break;
                    }
                    case R.id.btnData:{
                        Intent dataIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        context.startActivity(dataIntent);
                        break;
                    }
                }
            }
        };

        wifiButton.setOnClickListener(connectionListener);
        dataButton.setOnClickListener(connectionListener);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The listener does not check the event's action, so both key-down and key-up
                    // reach this branch. At counts 0, 1 and 2 a toast is shown and the count
                    // rises. On the fourth back event the count is 3, so G.currentActivity is
                    // finished and the event is returned unconsumed.
                    if(backPressCount > 2){
                        G.currentActivity.finish();
                        return false;
                    }
                    else{
                        Toast.makeText(context, context.getString(R.string.msg_cancel_force_update_error), Toast.LENGTH_SHORT).show();
                        backPressCount++;
                    }
                    return true; // Consumed
                }
                else {
                    return false; // Not consumed
                }
            }
        });
    }

    public void cancelDialog() {
        dialog.dismiss();
    }

    public ConnectionDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public ConnectionDialog setCancelable(boolean cancelable){
        this.cancelable = cancelable;
        return this;
    }
}

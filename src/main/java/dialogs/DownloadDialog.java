/*
 * Shows a full-screen, semi-transparent overlay that reports download progress as a bar with a
 * percentage label, plus an optional cancel button. Either constructor inflates the layout. show()
 * finds the views in that layout, builds the Dialog and routes the back key to the back listener.
 * setTxtHint, setProgress and getProgressBar use views found in show(), so show() must have run
 * and succeeded before they are called.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.axbox.app.R;

public class DownloadDialog {
    private Context context;
    private View contentView;
    private ProgressBar progressBar;
    private TextView hintText;
    private TextView percentText;
    private ImageView statusImage;
    private OnBackButtonClickListener backListener;
    private OnButtonClickListener buttonListener;
    /**
     * Nothing in this class changes this flag, so touch-outside cancelling stays off.
     */
    private boolean touchOutsideLocked = true;

    Dialog dialog;

    public DownloadDialog(Context context, OnBackButtonClickListener backListener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_download_file, null);
        this.context = context;
        this.backListener = backListener;
    }

    public DownloadDialog(Context context, OnButtonClickListener listener,
                          OnBackButtonClickListener backListener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_download_file, null);
        this.context = context;
        this.buttonListener = listener;
        this.backListener = backListener;
    }

    public void show() {
        try {
            // Views come straight from the inflated layout, so they can be found before the Dialog
            // exists.
            progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
            hintText = (TextView) contentView.findViewById(R.id.txtHint);
            percentText = (TextView) contentView.findViewById(R.id.txtPercent);
            statusImage = (ImageView) contentView.findViewById(R.id.imgStatus);
            // The cancel button shows only for a caller that listens to it.
            View cancelButton = contentView.findViewById(R.id.btnCancel);
            cancelButton.setVisibility(buttonListener != null ? View.VISIBLE : View.GONE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // buttonListener is called without a null check. The button is GONE when the
                    // listener is null, so it receives no clicks.
                    buttonListener.onCancelButtonClickListener();
                }
            });

            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(!touchOutsideLocked);
            // Touches outside the dialog's window go through to the windows behind it, and the
            // screen stays on while the dialog is shown.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorBackDialogTransparentBlack)));
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is always consumed, so closing on back is up to the back listener. With
                    // no listener the key does nothing.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (backListener != null) {
                            backListener.onBackButtonClickListener();
                        }
                        return true;
                    }
                    return  false;
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDialog() {
        dialog.dismiss();
    }

    public void setTxtHint(String hint) {
        hintText.setText(hint);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // A progress of 42 makes the label read 42%. The label shows the raw value, while the bar
        // applies its own range to it.
        percentText.setText(String.valueOf(progress) + "%");
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public interface OnButtonClickListener {
        void onCancelButtonClickListener();
    }

    public interface DialogButtonClickListener {
        void onDialogClickListener();
    }

    public interface OnBackButtonClickListener {
        void onBackButtonClickListener();
    }
}

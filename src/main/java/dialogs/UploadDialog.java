/*
 * Shows a full-screen progress overlay for a batch upload, with the upload count, percent and hint
 * text. Its cancel button and the back key are passed to optional listeners, and back is always
 * consumed. Each cancelDialog variant swaps the progress views for a tick or cross icon. After 500
 * ms it dismisses the overlay and, if asked, finishes the current activity after starting an
 * intent or setting a result. The view fields are filled in show(), so the setters and
 * cancelDialog need show() to have run first.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.G;

import com.nguyenhoanglam.imagepicker.helper.PersianNumericConvertor;

import me.axbox.app.R;

public class UploadDialog {

    public interface OnButtonClickListener {
        void onCancelButtonClickListener();
    }

    public interface DialogButtonClickListener {
        void onDialogClickListener();
    }

    public interface OnBackButtonClickListener {
        void onBackButtonClickListener();
    }

    Dialog dialog;
    private Context context;
    private View view;

    private ProgressBar progressBar;
    private TextView uploadCountText;
    private TextView hintText;
    private TextView percentText;
    private Button cancelButton;
    private ImageView statusImage;

    /**
     * Used only to fill the first "1 of total" text when show() runs.
     */
    private int totalCount;
    /**
     * Never changed in this class, so setCanceledOnTouchOutside gets !true, which is false, and
     * outside touches never close the overlay.
     */
    private boolean cancelable = true;

    private OnButtonClickListener buttonClickListener;
    private OnBackButtonClickListener backButtonClickListener;

    /**
     * With this constructor the back listener stays null, so back is still consumed but does
     * nothing.
     */
    public UploadDialog(Context context, int uploadCountDialog, OnButtonClickListener onButtonClickListener) {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_upload_files, null);
        this.context = context;
        totalCount = uploadCountDialog;
        this.buttonClickListener = onButtonClickListener;
    }

    public UploadDialog(Context context, int uploadCountDialog, OnButtonClickListener onButtonClickListener, OnBackButtonClickListener backButtonClickListener) {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_upload_files, null);
        this.context = context;
        totalCount = uploadCountDialog;
        this.buttonClickListener = onButtonClickListener;
        this.backButtonClickListener = backButtonClickListener;
    }

    public void show() {
        // Any exception during setup is printed and swallowed, so a failure leaves the overlay
        // unshown without telling the caller.
        try {

            // The views are found on the inflated view rather than the dialog, so they can be set
            // up before the dialog exists.
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            uploadCountText = (TextView) view.findViewById(R.id.txtUploadCount);
            hintText = (TextView) view.findViewById(R.id.txtHint);
            percentText = (TextView) view.findViewById(R.id.txtPercent);
            statusImage = (ImageView) view.findViewById(R.id.imgStatus);
            cancelButton = (Button) view.findViewById(R.id.btnCancel);
            // Starts at item 1, for example "1 as 10 photo" built from the string resources when
            // totalCount is 10.
            setDialogText(1, totalCount);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buttonClickListener != null)
                        buttonClickListener.onCancelButtonClickListener();
                }
            });

            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            // With cancelable true this evaluates to false.
            dialog.setCanceledOnTouchOutside(!cancelable);
            // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, and
            // KEEP_SCREEN_ON keeps the display awake while the overlay is shown.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorBackDialogTransparentBlack)));

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                    // Back is always consumed, so the overlay never closes from back alone; the
                    // listener, if any, decides what happens.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (backButtonClickListener != null)
                            backButtonClickListener.onBackButtonClickListener();
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status icon replaces the percent and progress bar at once. The dismiss, and the optional
     * finish of G.currentActivity, run 500 ms later on G.HANDLER so the icon can be seen first.
     */
    public void cancelDialog(final boolean isSuccess, final boolean finish) {
        percentText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        if (isSuccess)
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upload_tick));
        else
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upload_cancel));
        G.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (finish) {
                    G.currentActivity.finish();
                }
            }
        }, 500);
    }

    /**
     * Like the two-argument version, but when finish is true it starts the given intent before
     * finishing the current activity.
     */
    public void cancelDialog(final boolean isSuccess, final boolean finish, final Intent intent) {
        percentText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        if (isSuccess)
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upload_tick));
        else
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upload_cancel));
        G.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (finish) {
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
        }, 500);
    }

    /**
     * Same as above, but on finish the current activity returns resultCode with the given intent.
     */
    public void cancelDialog(final boolean isSuccess, final boolean finish, final int resultCode, final Intent intent) {
        // setResult runs before finish so the result is attached before the activity closes.
        percentText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        if (isSuccess)
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upload_tick));
        else
            statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upload_cancel));
        G.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (finish) {
                    G.currentActivity.setResult(resultCode, intent);
                    G.currentActivity.finish();
                }
            }
        }, 500);
    }

    public void setTxtUploadedCount(String count) {
        // The count passes through PersianNumericConvertor.engToPersian before display, unlike
        // setDialogText, which shows the numbers as given.
        uploadCountText.setText(PersianNumericConvertor.engToPersian(count, context));
    }

    public void setTxtHint(String hint) {
        hintText.setText(hint);
    }

    public void setProgress(int value) {
        // The same value sets the bar and the label; for example, 45 sets the progress to 45 and
        // shows "45%".
        progressBar.setProgress(value);
        percentText.setText(String.valueOf(value) + "%");
    }

    public void setDialogText(int current, int total) {
        // The numbers are shown as given, with the two string resources between and after them;
        // for example, (3, 10) gives "3 as 10 photo" in the current locale's wording.
        uploadCountText.setText(String.valueOf(current) + " " + context.getString(R.string.as) + " " + total + " " + context.getString(R.string.photo));
    }

    public ProgressBar getProgressBar() {
        // Returns null until show() has looked the view up.
        return progressBar;
    }
}

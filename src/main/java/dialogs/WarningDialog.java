/*
 * Builds and shows a modal warning dialog from an inflated layout holding a message, an optional
 * logo and accept and cancel buttons. The setters only store values and return the instance so
 * calls can be chained. Nothing reaches the views until show() creates the Dialog, looks up its
 * views and copies the stored text, image and listeners in. The dialog field stays unset until
 * show() runs, so cancelDialog() must come after it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import me.axbox.app.R;

public class WarningDialog {
    private View layoutView;
    Dialog dialog;
    private Button acceptButton;
    private Button cancelButton;
    private ImageView logoView;
    private TextView warningView;

    private Context context;
    private View.OnClickListener acceptListener;
    private View.OnClickListener cancelListener;

    /**
     * Both default to true; setCancelable(false) overrides canceledOnTouchOutside in show(), so a
     * non-cancelable dialog ignores outside touches whatever that flag says.
     */
    private boolean canceledOnTouchOutside = true;
    private boolean cancelable = true;
    private String warningText;
    private String acceptText,cancelText;
    /**
     * 0 and the empty string mean no logo; show() skips each image source whose field still holds
     * that value.
     */
    private int imageResId = 0;
    private String imageUrl = "";


    public WarningDialog(Context context, View.OnClickListener acceptListener, View.OnClickListener cancelListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated once here with no parent; show() attaches this same view to the Dialog it
        // creates.
        layoutView = inflater.inflate(R.layout.dialog_warning, null);

        this.context = context;
        this.acceptListener = acceptListener;
        this.cancelListener = cancelListener;
    }

    public void show(){
        dialog = new Dialog(context);
        // The title feature has to be requested before setContentView, and the transparent window
        // background lets the layout's own background show instead of the default dialog frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layoutView);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (!cancelable){
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        // Views are found through the dialog after setContentView has attached the layout.
        warningView = (TextView) dialog.findViewById(R.id.txtWarning);
        acceptButton = (Button)dialog.findViewById(R.id.btnAccept);
        cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        logoView = (ImageView) dialog.findViewById(R.id.imgLogo);

        dialog.show();
        warningView.setText(warningText);
        acceptButton.setText(acceptText);
        cancelButton.setText(cancelText);
        if (imageResId !=  0){
            logoView.setImageResource(this.imageResId);
        }
        // If both a resource and a URL are set, the resource appears first and Glide replaces it
        // once the URL image has loaded, caching it on disk.
        if (!imageUrl.equals("")){
            Glide.with(context)
                    .load(imageUrl)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(logoView);
        }

        acceptButton.setOnClickListener(acceptListener);
        cancelButton.setOnClickListener(cancelListener);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes the back key, so it never closes the dialog, even when
                // cancelable is true; other keys fall through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }

    public void cancelDialog(){
        dialog.dismiss();
    }

    public WarningDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public WarningDialog setWarningText(String warningText){
        this.warningText = warningText;
        return this;
    }

    public WarningDialog setBtnAcceptText(String acceptText){
        this.acceptText = acceptText;
        return this;
    }

    public WarningDialog setBtnCancelText(String cancelText){
        this.cancelText = cancelText;
        return this;
    }

    public WarningDialog setImageResource(int imageResId){
        this.imageResId = imageResId;
        return this;
    }

    public WarningDialog setImageUrl(String url){
        this.imageUrl = url;
        return this;
    }

    public WarningDialog setCancelable(boolean cancelable){
        this.cancelable = cancelable;
        return this;
    }



}

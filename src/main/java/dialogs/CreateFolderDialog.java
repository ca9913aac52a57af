/*
 * Shows a dialog with no title that asks for a folder name, checks it, and passes it to a
 * caller-supplied accept callback while a progress bar shows. The fluent setters only store the
 * texts and cancel flags, and show() applies them, so they must be set before show() runs. show()
 * builds the Dialog, looks up its views, fills in the texts after the dialog appears, forces the
 * soft keyboard open, and wires one shared click listener for accept and cancel. The back key is
 * always swallowed, and the dialog stays open after accept or cancel until the caller runs
 * cancelDialog().
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import controllers.CustomTextInputLayout;

import me.axbox.app.R;

public class CreateFolderDialog {
    private OnCancelClickListener cancelListener;
    private OnAcceptClickListener acceptListener;
    private Context context;
    private View contentView;
    Dialog dialog;
    private TextView warningText;
    private Button acceptButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private String warningMessage;
    private String acceptButtonText;
    private String cancelButtonText;
    private boolean canceledOnTouchOutside = true;
    private boolean cancelable = true;
    private CustomTextInputLayout nameInput;

    public CreateFolderDialog(Context context, OnAcceptClickListener acceptListener,
                              OnCancelClickListener cancelListener) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_create_folder, null);
        this.context = context;
        this.acceptListener = acceptListener;
        this.cancelListener = cancelListener;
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

        // Views are looked up after setContentView, because the dialog has no content to search
        // before that.
        warningText = (TextView) dialog.findViewById(R.id.txtWarning);
        acceptButton = (Button) dialog.findViewById(R.id.btnAccept);
        cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        progressBar = (ProgressBar)dialog.findViewById(R.id.progressBar);
        nameInput = (CustomTextInputLayout)dialog.findViewById(R.id.ctilName);

        dialog.show();

        warningText.setText(warningMessage);
        acceptButton.setText(acceptButtonText);
        cancelButton.setText(cancelButtonText);

        // Attaches the input's text watcher and an empty-name check with its error message. The
        // same input's checkValidate() later decides whether accept goes ahead.
        nameInput.addTextChangedListener().checkEmpty(false, context.getString(R.string.ctil_folder_name_emptyError));

        // Forces the keyboard open and focuses the name field. If getSystemService returns null,
        // the resulting NullPointerException is only logged, and the dialog still works without
        // the keyboard.
        try {
            ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                    toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            nameInput.requestFocus();
        }
        catch (NullPointerException e){
            Log.e("Log Tag",e.getMessage());
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btnAccept: {
                        // An invalid name or a missing accept listener leaves the dialog
                        // unchanged. Otherwise the progress bar appears and the accept button is
                        // disabled before the callback runs, so a second tap cannot send the name
                        // twice. Nothing in this class enables the button again.
                        if (validateName() && acceptListener != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            acceptButton.setEnabled(false);
                            acceptListener.onAcceptButtonClickListener(nameInput.getText());

                            try {
                                ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                                        hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                            }
                            catch (NullPointerException e){
                                Log.e("Log Tag",e.getMessage());
                            }
                        }
                        break;
                    }
                    // Without a cancel listener the cancel button does nothing. With one, the
                    // keyboard is hidden before the callback runs.
                    case R.id.btnCancel:
                        if (cancelListener != null) {

                            try {
                                ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                                        hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                            }
                            catch (NullPointerException e){
                                Log.e("Log Tag",e.getMessage());
                            }
                            cancelListener.onCancelButtonClickListener();
                        }
                        break;
                }
            }
        };

        acceptButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every back-key event is consumed, so back never dismisses this dialog, even when
                // cancelable is true. A touch outside, when allowed, and the caller's
                // cancelDialog() are what close it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // Consumed
                }
                else {
                    return false;
                }
            }
        });
    }

    /**
     * Valid only after show(), which creates the dialog. Before that the field is null.
     */
    public void cancelDialog() {
        dialog.dismiss();
    }

    public CreateFolderDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public CreateFolderDialog setWarningText(String warningText) {
        this.warningMessage = warningText;
        return this;
    }

    public CreateFolderDialog setBtnAcceptText(String acceptButtonText) {
        this.acceptButtonText = acceptButtonText;
        return this;
    }

    public CreateFolderDialog setBtnCancelText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
        return this;
    }

    public CreateFolderDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public interface OnAcceptClickListener {
        void onAcceptButtonClickListener(String name);
    }

    public interface OnCancelClickListener {
        void onCancelButtonClickListener();
    }

    /**
     * Returns the input's own validation result unchanged.
     */
    private boolean validateName() {
        if (!nameInput.checkValidate())
            return false;
        return true;
    }
}

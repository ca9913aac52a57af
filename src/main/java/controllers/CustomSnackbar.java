/*
 * Builder for a support-library Snackbar: chained setters collect the parent, text, action title,
 * duration and action listener, and show turns them into a styled snackbar. setView must run
 * before show, because show reads both the context and the parent. show applies fixed colours,
 * text shadows and right-to-left direction, lets the text wrap to three lines, and rebuilds the
 * snackbar's children so that the action button and the text sit directly under its root view.
 */
package controllers;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import application.G;

import me.axbox.app.R;

public class CustomSnackbar {

    private Context context;
    private ViewGroup parent;
    /**
     * Zero means no resource was given; show then falls back to the string stored by
     * setText(String).
     */
    private int textResId = 0;
    private String text;
    private int actionTitleResId = 0;
    private int duration;
    private View.OnClickListener actionListener;

    public CustomSnackbar() {
    }

    public CustomSnackbar setView(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
        return this;
    }

    public CustomSnackbar setText(int textResId) {
        this.textResId = textResId;
        return this;
    }

    public CustomSnackbar setText(String text) {
        this.text = text;
        return this;
    }

    public CustomSnackbar setActionTitle(int actionTitleResId) {
        this.actionTitleResId = actionTitleResId;
        return this;
    }

    public CustomSnackbar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public CustomSnackbar setAction(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public void show() {
        // A non-zero textResId takes precedence over any string passed to setText(String).
        Snackbar snackbar = Snackbar.make(parent, textResId == 0 ? text : context.getResources().getString(textResId), duration);

        // Without an action title, no action is attached and the listener is ignored.
        if (actionTitleResId != 0)
            snackbar.setAction(context.getResources().getString(actionTitleResId), actionListener);

        // The cast relies on getView returning the library's SnackbarLayout.
        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();

        // change color of background of snackbar
        snackBarView.setBackgroundColor(context.getResources().getColor(R.color.colorSnackbarBackground));

        // change layout of snackbar to right to left support
        snackBarView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        G.overrideFonts(context, snackBarView, "iran_sans_b");

        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);

        Button actionView = (Button) snackBarView.findViewById(android.support.design.R.id.snackbar_action);
        // The action button is stretched to the full width, aligned left, with zero margins.
        FrameLayout.LayoutParams layParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layParam.gravity = Gravity.LEFT;
        layParam.setMargins(0, 0, 0, 0);
        actionView.setLayoutParams(layParam);
        actionView.setTextColor(ContextCompat.getColor(context, R.color.colorSnackbarActionText));
        actionView.setShadowLayer(1, 2, 2, ContextCompat.getColor(context, R.color.colorTextShadow));

        textView.setTextColor(ContextCompat.getColor(context, R.color.colorSnackbarText));
        textView.setShadowLayer(1, 2, 2, ContextCompat.getColor(context, R.color.colorTextShadow));
        textView.setMaxLines(3);  // show multiple line

        // Both views are detached from their old parent before addView, which throws
        // IllegalStateException for a child that still has a parent. They are re-added action
        // first, then text.
        snackBarView.removeAllViews();
        ((ViewGroup) actionView.getParent()).removeView(actionView);
        snackBarView.addView(actionView);
        ((ViewGroup) textView.getParent()).removeView(textView);
        snackBarView.addView(textView);

        snackbar.show();
    }


}

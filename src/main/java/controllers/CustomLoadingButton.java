/*
 * Wraps a Button in a FrameLayout that steps through a send, loading and result cycle.
 * startLoading disables the button and shrinks it to a square while a progress bar appears; isDone
 * or isFailed then widens it to the holder's width, showing a tick or cancel icon on a green or
 * red background. isFailed schedules a revert to blue on the shared handler, and startLoading
 * cancels any revert still pending. reset restores the text and colour without animating the
 * width, and clicks on the inner button go to the one ButtonClickListener.
 */
package controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import application.G;

import me.axbox.app.R;

@SuppressLint("NewApi")
public class CustomLoadingButton extends FrameLayout {

    private FrameLayout layHolder;
    private Button button;
    private ProgressBar progressBar;
    private ImageView icon;
    /**
     * onClick calls this listener without a check, so setListener must run before the button can
     * be clicked.
     */
    private ButtonClickListener listener;
    /**
     * Holds the label that reset and the failure revert restore; init sets it to the clbText
     * attribute, or to btn_send when that attribute is absent.
     */
    private int defaultTextResId = 0;
    /**
     * Bound to the Looper of the thread that builds the view, so the delayed failure revert runs
     * on that thread.
     */
    private Handler handler = new Handler();

    public CustomLoadingButton(Context context) {
        super(context);
        init(context, null);
    }

    public CustomLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children are added to this view and the returned
        // view is this one.
        View v = inflater.inflate(R.layout.custom_loading_button, this, true);
        layHolder = (FrameLayout) v.findViewById(R.id.layHolder);
        button = (Button) v.findViewById(R.id.btn);
        icon = (ImageView) v.findViewById(R.id.img);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        G.overrideFonts(context, v, "iran_sans");

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomLoadingButton);
        // The text attribute defaults to btn_send. The text is only overridden when the attribute
        // names another string, so the layout's own text stays otherwise.
        defaultTextResId = ta.getResourceId(R.styleable.CustomLoadingButton_clbText, R.string.btn_send);
        if (defaultTextResId != R.string.btn_send)
            button.setText(defaultTextResId);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn:
                        listener.onButtonClickListener();
                        break;
                }
            }
        };
        button.setOnClickListener(click);
    }

    public CustomLoadingButton setListener(ButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ButtonClickListener {
        void onButtonClickListener();
    }

    public void startLoading() {
        // The text is cleared and the button disabled before shrinking, so no label is clipped and
        // no second click fires while loading. A failure's pending revert is dropped.
        handler.removeCallbacksAndMessages(null);
        button.setText("");
        button.setEnabled(false);
        collapse(button);
    }

    /**
     * The text stays empty, as startLoading left it, so only the tick icon shows. Nothing is
     * scheduled to leave the green state.
     */
    public void isDone() {
        button.setEnabled(true);
        icon.setVisibility(View.VISIBLE);
        button.setBackground(getResources().getDrawable(R.drawable.btn_green_rounded));
        expand(button, layHolder.getMeasuredWidth(), R.drawable.ic_tick);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Changes only the text, enabled state, icon, background and progress bar. The width set by
     * collapse or expand stays as it is.
     */
    public void reset() {
        button.setText(defaultTextResId);
        button.setEnabled(true);
        icon.setVisibility(View.GONE);
        button.setBackground(getResources().getDrawable(R.drawable.btn_blue_rounded));
        progressBar.setVisibility(View.GONE);
    }

    public void isFailed() {
        button.setEnabled(true);
        icon.setVisibility(View.VISIBLE);
        button.setBackground(getResources().getDrawable(R.drawable.btn_red_rounded));
        expand(button, layHolder.getMeasuredWidth(), R.drawable.ic_cancel);
        progressBar.setVisibility(View.GONE);
        // After 1000 ms the failed state reverts to the blue background and the button's own text,
        // but the width stays expanded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setText(defaultTextResId);
                button.setBackground(getResources().getDrawable(R.drawable.btn_blue_rounded));
                icon.setVisibility(GONE);
                icon.setImageResource(0);
                button.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Each frame sets the width to newWidth times the interpolated time, and the last frame sets
     * exactly newWidth and swaps in the icon. The duration grows with the width in dp: a 720 px
     * holder at density 2 gives 360 ms.
     */
    public void expand(final View v, final int newWidth, final int iconResId) {
        v.getLayoutParams().width = v.getHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().width = interpolatedTime == 1 ? newWidth : (int) (newWidth * interpolatedTime);
                v.requestLayout();
                if (interpolatedTime == 1)
                    icon.setImageResource(iconResId);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (newWidth / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }


    public void collapse(final View v) {
        // Captured once, so every frame interpolates from the width at the time of the call. For a
        // button 300 px wide and 48 px high, time 0.5 gives 300 - 252 * 0.5 = 174 px.
        final int initialWidth = v.getMeasuredWidth();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Once the button is square, no frame changes the width or the progress bar.
                if (v.getWidth() != v.getHeight()) {
                    v.getLayoutParams().width = (int) (initialWidth - ((initialWidth - v.getHeight()) * interpolatedTime));
                    v.requestLayout();
                    // The progress bar is shown only in the final frames, when the button is
                    // almost square.
                    if (interpolatedTime > 0.99)
                        progressBar.setVisibility(VISIBLE);
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(300);
        v.startAnimation(animation);


    }
}

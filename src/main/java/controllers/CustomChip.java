/*
 * A tappable chip of an icon and a label, inflated from custom_chip. It applies the app font and
 * sends taps on the chip body to one optional listener. Each setter returns the chip itself, so a
 * caller can chain them, for example new CustomChip(ctx).setText(name).setIcon(ctx,
 * url).addListener(l).
 */
package controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import me.axbox.app.R;

@SuppressLint("NewApi")
public class CustomChip extends LinearLayout {
    private ChipClickListener clickListener;
    private FrameLayout layChip;
    private TextView chipText;
    private CircleImageView chipIcon;

    public CustomChip(Context context) {
        super(context);
        init(context);
    }

    public CustomChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.custom_chip, this, true);

        layChip = (FrameLayout) view.findViewById(R.id.layChip);
        chipText = (TextView) view.findViewById(R.id.txtChip);
        chipIcon = (CircleImageView) view.findViewById(R.id.imgChip);

        // Passes the chip root and the "iran_sans" font name to G.overrideFonts.
        G.overrideFonts(context, layChip, "iran_sans");
        
        layChip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The null check makes a tap before addListener do nothing.
				if (clickListener != null)
					clickListener.onChipClickListener();
			}
		});
    }

	/**
	 * Keeps one listener; a second call replaces the first.
	 */
	public CustomChip addListener(ChipClickListener listener) {
        this.clickListener = listener;
        return this;
    }
    
    /**
     * Glide shows ic_placeholder_empty_image until the URL's image arrives, caching on disk with
     * DiskCacheStrategy.ALL.
     */
    public CustomChip setIcon(Context context, String url) {
    	Glide
    	.with(context)
    	.load(url)
    	.crossFade()
    	.diskCacheStrategy(DiskCacheStrategy.ALL)
    	.placeholder(R.drawable.ic_placeholder_empty_image)
    	.into(chipIcon);
    	
        return this;
    }
    
    public CustomChip setIcon(int resId) {
    	chipIcon.setImageResource(resId);
        return this;
    }
    
    public CustomChip setText(String text) {
    	chipText.setText(text);
        return this;
    }

    /**
     * The icon's background must be a GradientDrawable, or the cast throws ClassCastException.
     * Color.parseColor takes forms such as "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException on input it cannot parse.
     */
    public CustomChip setIconBackground(String color) {
        GradientDrawable drawable = (GradientDrawable) chipIcon.getBackground();
        drawable.setColor(Color.parseColor(color));
        return this;
    }

    public CustomChip setIconBackground(int color) {
        GradientDrawable drawable = (GradientDrawable) chipIcon.getBackground();
        drawable.setColor(color);
        return this;
    }
    
    /**
     * Follows the same casting and parsing rules as setIconBackground(String), applied to the
     * label's background.
     */
    public CustomChip setTextBackground(String color) {
    	GradientDrawable drawable = (GradientDrawable) chipText.getBackground();
    	drawable.setColor(Color.parseColor(color));
        return this;
    }

    //======================================================= interfaces

    public interface ChipClickListener {
        void onChipClickListener();
    }
}

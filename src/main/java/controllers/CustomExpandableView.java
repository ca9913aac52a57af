/*
 * A title row that shows or hides its description with a height animation. The title text,
 * description text and their colours can come from the CustomExpandableView XML attributes or from
 * setText. A tap on the header calls the static expand or collapse on the description, depending
 * on whether it is shown, and swaps the arrow icon to match. expand and collapse work on any view
 * that has layout params, and expand also needs the view to have a parent.
 */
package controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.axbox.app.R;

@SuppressLint("NewApi")
public class CustomExpandableView extends LinearLayout {
	private LinearLayout expandableLayout;
	private TextView titleView, descriptionView;
	private ImageView arrowView;
	/**
	 * Stored by both constructors before init runs.
	 */
	Context context;
	
	public CustomExpandableView(Context context) {
		super(context);
		this.context = context;
		init(context, null);
	}
	
	public CustomExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context, attrs);
	}
	
	/**
	 * attrs is null when the view is built in code. obtainStyledAttributes then returns no values,
	 * every lookup falls back to its default, and nothing is applied.
	 */
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_expandable_view, this, true);
		
		expandableLayout = (LinearLayout) view.findViewById(R.id.layExpandable);
		titleView = (TextView) view.findViewById(R.id.txtTitle);
		descriptionView = (TextView) view.findViewById(R.id.txtDescription);
		arrowView = (ImageView) view.findViewById(R.id.imgArrow);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomExpandableView);
		// Each attribute gets its own negative default, so each one can be tested on its own and
		// an absent one is left alone.
		int titleViewTextResId = a.getResourceId(R.styleable.CustomExpandableView_cevTitleText, -100);
		int titleViewColorResId = a.getResourceId(R.styleable.CustomExpandableView_cevTitleTextColor, -101);
		int descriptionViewTextResId = a.getResourceId(R.styleable.CustomExpandableView_cevDescriptionText, -102);
		int descriptionViewColorResId = a.getResourceId(R.styleable.CustomExpandableView_cevDescriptionTextColor, -103);
		
		if (titleViewTextResId != -100)
			titleView.setText(context.getString(titleViewTextResId));
		if (titleViewColorResId != -101)
			titleView.setTextColor(ContextCompat.getColor(context, titleViewColorResId));
		if (descriptionViewTextResId != -102)
			descriptionView.setText(context.getString(descriptionViewTextResId));
		if (descriptionViewColorResId != -103)
			descriptionView.setTextColor(ContextCompat.getColor(context, descriptionViewColorResId));
		
		// isShown is false when the description is GONE, so the first tap on a collapsed view
		// expands it. The arrow points left when collapsed and down when expanded.
		expandableLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (descriptionView.isShown()) {
					collapse(descriptionView);
					arrowView.setImageResource(R.drawable.ic_arrow_left_blue);
				} else {
					expand(descriptionView);
					arrowView.setImageResource(R.drawable.ic_arrow_bottom_blue);
				}
			}
		});
	}
	
	/**
	 * Replaces any text set from XML attributes and returns this view for chaining.
	 */
	public CustomExpandableView setText(String title, String description) {
		titleView.setText(title);
		descriptionView.setText(description);
		
		return this;
	}
	
	/**
	 * Grows a view from 1px to its measured wrap-content height, speeding at 1dp per millisecond.
	 */
	public static void expand(final View view) {
		// Measured at its parent's width with no height limit, as match_parent and wrap_content.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Also sets the duration: 300px at density 2.0 is 150dp, so the animation takes 150 ms.
		final int targetHeight = view.getMeasuredHeight();
		
		// The height is set before the view becomes visible, so its first layout uses 1px rather
		// than its full height.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Intermediate frames scale the target height, so 300px at interpolatedTime 0.5
				// gives 150px. The final frame switches to WRAP_CONTENT, so the view can still
				// resize later when its content changes.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
				view.requestLayout();
			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		
		// 1dp/ms
		a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(a);
	}
	
	/**
	 * Shrinks a view from its current measured height to nothing, then sets it GONE, using the
	 * same 1dp per millisecond timing as expand.
	 */
	public static void collapse(final View view) {
		final int initialHeight = view.getMeasuredHeight();
		
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					// With initialHeight 200 and interpolatedTime 0.25, the height becomes 200 -
					// 50 = 150px. The last frame sets GONE instead of height 0, so the layout
					// params keep the last height computed before that frame, and expand measures
					// again from scratch.
					view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		
		// 1dp/ms
		a.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(a);
	}
}

/*
 * Turns whatever size the parent offers into one EXACTLY spec used for both width and height, and
 * then lets FrameLayout measure its children within it.
 */
package controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Measures as a square. The side is an exact, non-zero width if there is one, else an exact,
 * non-zero height, else the smaller of the two sizes.
 */
public class SquareLayout extends FrameLayout{

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int originalWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedDimens;

        //Set the dimension
        if (originalWidthMode == MeasureSpec.EXACTLY && originalWidth > 0) {
            calculatedDimens = originalWidth;
        } else if (originalHeightMode == MeasureSpec.EXACTLY && originalHeight > 0) {
            calculatedDimens = originalHeight;
        } else if (originalWidth >= originalHeight) {
            calculatedDimens = originalHeight;
        } else {
            calculatedDimens = originalWidth;
        }

        int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedDimens, MeasureSpec.EXACTLY);
        // Reusing the width spec forces the same exact size on both axes, so children get square
        // bounds.
        int finalHeightMeasureSpec = finalWidthMeasureSpec;
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
    }

}

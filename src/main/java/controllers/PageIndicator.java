/*
 * Draws a row of page dots on top of the ImageView's own content. Every dot gets the inactive
 * paint, and the current dot and the next one also get the active paint, with alpha split by
 * percent so a swipe cross-fades the highlight between them. setIndicatorsCount also recomputes
 * the start x from G.screenWidth. The page and percent setters store values without redrawing, so
 * callers must invalidate the view afterwards.
 */
package controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import application.G;

public class PageIndicator extends ImageView {

    /**
     * Each draw sets the active paint's alpha and shadow before using it, so the shared paint
     * carries no stale alpha into a dot.
     */
    private int currentPage;
    private float percent;
    private float startX;
    private int indicatorsCount;
    private int indicatorsWidth;
    private Paint activePaint;
    private Paint inactivePaint;
    private static final int activeColor = Color.parseColor("#338aed");
    private static final int inactiveColor = Color.parseColor("#80989898");
    private static final int shadowColor = Color.parseColor("#8f000000");

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PageIndicator(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        this.activePaint = new Paint();
        this.activePaint.setStyle(Paint.Style.FILL);
        this.activePaint.setColor(activeColor);
        this.activePaint.setAntiAlias(true);
        this.activePaint.setShadowLayer(2, 2, 2, shadowColor);

        this.inactivePaint = new Paint();
        this.inactivePaint.setStyle(Paint.Style.FILL);
        this.inactivePaint.setColor(inactiveColor);
        this.inactivePaint.setAntiAlias(true);
        this.inactivePaint.setShadowLayer(2, 2, 2, shadowColor);
    }

    public void setIndicatorsCount(int count) {
        this.indicatorsCount = count;
        updateLayout();
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    public int getCurrentPageIndex() {
        return currentPage;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = 12.5f;
        int width = 25;
        int gap = 15;
        boolean isDraw;
        for (int i = 0; i < indicatorsCount; i++) {
            isDraw = false;
            if (i == currentPage) {
                // Alpha falls from 255 at percent 0 to 0 at percent 1. At percent 0.25 the current
                // dot gets (int)(0.75 * 255) = 191 and the next dot gets (int)(0.25 * 255) = 63.
                activePaint.setAlpha((int) ((1 - percent) * 255));
                activePaint.setShadowLayer(2, 2, 2, ColorUtils.setAlphaComponent(shadowColor, (int) ((1 - percent) * 255)));
                isDraw = true;
            }
            // The next dot is highlighted only while a swipe is under way, that is while percent
            // is above 0.
            if (percent > 0 && i == currentPage + 1) {
                activePaint.setAlpha((int) (percent * 255));
                activePaint.setShadowLayer(2, 2, 2, ColorUtils.setAlphaComponent(shadowColor, (int) (percent * 255)));
                isDraw = true;
            }
            // Centres are 40 px apart at y 20, and the (i - 1) gap term puts dot 0 15 px left of
            // startX. With startX 335, three dots sit at 320, 360 and 400.
            canvas.drawCircle(startX + (i * width) + ((i - 1) * gap), 20, size, inactivePaint);
            if (isDraw)
                canvas.drawCircle(startX + (i * width) + ((i - 1) * gap), 20, size, activePaint);
        }
    }

    private void updateLayout() {
        // 25 px per dot plus 15 px per gap, so 3 dots give 105. startX is half the screen width
        // minus 25 (720 gives 335) whatever the count.
        indicatorsWidth = (indicatorsCount * 25) + ((indicatorsCount - 1) * 15);
        startX = (G.screenWidth / 2) - 25;
    }
}

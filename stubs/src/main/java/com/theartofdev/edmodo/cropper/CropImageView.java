package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Stand-in for Android Image Cropper's view, which no registry serves. It has no crop window to
 * drag: the crop is the largest centred area of the set aspect ratio (the whole image when the
 * ratio is not fixed), grown towards the minimum result size where the image allows, taken from the
 * image turned by the set degrees.
 */
public class CropImageView extends AppCompatImageView {

    private Bitmap bitmap;
    private int degrees;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int minWidth;
    private int minHeight;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * Turns the whole view with setRotation, where the library turns only the image inside its
     * fixed crop window.
     */
    public void setRotatedDegrees(int degrees) {
        this.degrees = degrees % 360;
        setRotation(this.degrees);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixedAspectRatio = true;
    }

    public void setMinCropResultSize(int minWidth, int minHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    /**
     * Ignored here, where the library zooms in as the crop window gets small.
     */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    /**
     * Also ignored, as there is no crop window to touch.
     */
    public void setMultiTouchEnabled(boolean enabled) {
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int width = turned.getWidth();
        int height = turned.getHeight();
        if (fixedAspectRatio) {
            if (width * aspectRatioY > height * aspectRatioX)
                width = height * aspectRatioX / aspectRatioY;
            else
                height = width * aspectRatioY / aspectRatioX;
        }
        // Grown to the minimum result size as far as the image allows, keeping the ratio.
        float grow = Math.max(1f, Math.max((float) minWidth / width, (float) minHeight / height));
        grow = Math.min(grow, Math.min((float) turned.getWidth() / width, (float) turned.getHeight() / height));
        width = Math.round(width * grow);
        height = Math.round(height * grow);
        return Bitmap.createBitmap(turned, (turned.getWidth() - width) / 2, (turned.getHeight() - height) / 2, width, height);
    }
}

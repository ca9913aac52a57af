/*
 * Serves as the callback for a decoded bitmap. On success it moves to Ion's bitmap executor,
 * applies each Transform in list order to the running bitmap, and wraps the result as a new
 * BitmapInfo under this object's key. Each PostProcess may then change that info before report
 * passes it on. Every path ends in one report call, except when the pending entry for key no
 * longer points at this object; in that case nothing is reported.
 */
package com.koushikdutta.ion;

import android.graphics.Bitmap;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.bitmap.PostProcess;
import com.koushikdutta.ion.bitmap.Transform;

import java.util.ArrayList;

/**
 * Runs the transforms and then the post processors on a loaded bitmap, on the bitmap executor,
 * and reports one result or one error.
 */
class TransformBitmap extends BitmapCallback implements FutureCallback<Object> {
    /**
     * Applied in list order; each output becomes the next input.
     */
    ArrayList<Transform> transforms;
    String downloadKey;

    @Override
    public void onCompleted(Exception e, Object result) {
        // A result that is not a BitmapInfo throws ClassCastException here.
        onCompleted(e, (BitmapInfo)result);
    }

    ArrayList<PostProcess> postProcess;
    public TransformBitmap(Ion ion, String key, String downloadKey, ArrayList<Transform> transforms, ArrayList<PostProcess> postProcess) {
        super(ion, key, true);
        this.transforms = transforms;
        this.downloadKey = downloadKey;
        this.postProcess = postProcess;
    }

    public void onCompleted(Exception e, final BitmapInfo bitmapInfo) {
        if (e != null) {
            report(e, null);
            return;
        }
        // Work starts only while ion.bitmapsPending.tag(key) returns this object. The test is
        // repeated on the executor thread before any transform runs.
        if (ion.bitmapsPending.tag(key) != this)
            return;
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Checked again because the key's pending entry may have changed while this task
                // waited in the queue.
                if (ion.bitmapsPending.tag(key) != TransformBitmap.this)
                    return;
                try {
                    Bitmap bitmap = bitmapInfo.bitmap;
                    // transforms must be non-null; an empty list keeps the source bitmap. A null from any
                    // transform ends the chain as an error.
                    for (Transform transform: transforms) {
                        bitmap = transform.transform(bitmap);
                        if (bitmap == null)
                            throw new Exception("failed to transform bitmap");
                    }

                    // mimeType and originalSize are copied from the source, so the new info still
                    // reports the size before any transform. servedFrom is copied separately after
                    // construction.
                    BitmapInfo info = new BitmapInfo(key, bitmapInfo.mimeType, bitmap, bitmapInfo.originalSize);
                    info.servedFrom = bitmapInfo.servedFrom;
                    
                    // postProcess may be null, unlike transforms; the processors change info in
                    // place.
                    if (postProcess != null) {
	                    for (PostProcess processor : postProcess)
	                    	processor.postProcess(info);
                    }
                        
                    report(null, info);
                }
                catch (OutOfMemoryError e) {
                    report(new Exception(e), null);
                }
                catch (Exception e) {
                    report(e, null);
                }
            }
        });
    }
    
    /**
     * A Transform whose key is the given string and which returns its input bitmap unchanged.
     */
    static class PostProcessNullTransform implements Transform {
        String key;
        public PostProcessNullTransform(String key) {
            this.key = key;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public Bitmap transform(Bitmap b) {
            return b;
        }
    }
}

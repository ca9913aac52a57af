package com.koushikdutta.ion;

import android.graphics.Bitmap;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.bitmap.PostProcess;
import com.koushikdutta.ion.bitmap.Transform;

import java.util.ArrayList;

/**
 * Runs the transforms in d and then the post processors in e on a loaded bitmap, on the bitmap
 * executor, and reports one result or one error.
 */
class o extends BitmapCallback implements FutureCallback<Object> {
    ArrayList<Transform> d;
    String f;

    @Override
    public void onCompleted(Exception e, Object result) {
        // A result that is not a BitmapInfo throws ClassCastException here.
        a(e, (BitmapInfo)result);
    }

    ArrayList<PostProcess> e;
    public o(Ion ion, String key, String originalKey, ArrayList<Transform> transforms, ArrayList<PostProcess> postProcessors) {
        super(ion, key, true);
        this.d = transforms;
        this.f = originalKey;
        this.e = postProcessors;
    }

    public void a(Exception e, final BitmapInfo bitmapInfo) {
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
                if (ion.bitmapsPending.tag(key) != o.this)
                    return;
                try {
                    Bitmap bitmap = bitmapInfo.bitmap;
                    // d must be non-null; an empty list keeps the source bitmap. A null from any
                    // transform ends the chain as an error.
                    for (Transform transform: d) {
                        bitmap = transform.transform(bitmap);
                        if (bitmap == null)
                            throw new Exception("failed to transform bitmap");
                    }

                    BitmapInfo info = new BitmapInfo(key, bitmapInfo.mimeType, bitmap, bitmapInfo.originalSize);
                    info.servedFrom = bitmapInfo.servedFrom;
                    
                    if (o.this.e != null) {
	                    for (PostProcess postProcess : o.this.e)
	                    	postProcess.postProcess(info);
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
    static class a implements Transform {
        String a;
        public a(String key) {
            this.a = key;
        }

        @Override
        public String key() {
            return a;
        }

        @Override
        public Bitmap transform(Bitmap b) {
            return b;
        }
    }
}

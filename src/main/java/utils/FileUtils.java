/*
 * Static helpers for images and files: they compare an ImageView's drawable with a resource, empty
 * the app cache, delete a file and save a bitmap as a JPEG. They keep no state.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Whether the image view shows the drawable of that resource id.
     */
    public static boolean checkImageResource(Context context, ImageView imageView, int drawableId) {
        Drawable shown = imageView.getDrawable();
        Drawable resource = ContextCompat.getDrawable(context, drawableId);
        // Compares constant states because each getDrawable call returns a new Drawable object. A
        // null drawable or a null state gives false.
        return shown != null && resource != null && shown.getConstantState() != null
                && shown.getConstantState().equals(resource.getConstantState());
    }

    public static void deleteCache(Context context) {
        deleteDir(context.getCacheDir());
    }

    /**
     * Deletes depth first, children before their directory, because File.delete fails on a
     * non-empty directory. It returns only whether dir itself went away, and the results for the
     * children are ignored.
     */
    private static boolean deleteDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    deleteDir(child);
                else
                    child.delete();
            }
        }
        // A null dir, or an unreadable one whose listFiles gives null, still gets a delete attempt
        // unless it is null.
        return dir != null && dir.delete();
    }

    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }

    /**
     * Writes the bitmap as a JPEG into the folder and returns the new file's path.
     */
    public static String saveBitmap(String dirPath, Bitmap bitmap) throws IOException {
        File dir = new File(dirPath);
        // The result of mkdirs is not checked. An existing folder is fine, and a folder that
        // cannot be made shows up as an exception when the stream opens.
        dir.mkdirs();
        // The millisecond clock makes the name, for example IMG_1700000000000.jpg.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // Try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 on the 0 to 100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }
}

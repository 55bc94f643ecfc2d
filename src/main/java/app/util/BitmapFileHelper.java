/*
 * Resolves fixed working image files, placing them in the app's external files directory when
 * external storage is mounted and in internal files otherwise. The get methods only build paths,
 * while the create methods empty or recreate the same files. The remaining methods size bitmaps: a
 * sample-size step for decoding, a heap-based maximum edge length, and a scale-and-rotate step
 * driven by the EXIF orientation.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapFileHelper {

    private final Context context;

    public BitmapFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Post-concatenates onto whatever the passed matrix already holds: rotation first, then
     * scaling. Reusing one matrix across calls therefore accumulates transforms.
     */
    public static Bitmap transformBitmap(Matrix matrix, Bitmap bitmap, float deg, float scaleX, float scaleY) {
        matrix.postRotate(deg);
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reads outWidth and outHeight, which a bounds-only decode fills in. The result is a power of
     * two that keeps both halved sides at or above the request. For 4000x3000 with a 1000x1000
     * request, the halves are 2000x1500: at 1 both pass, so the size doubles to 2; at 2, 750 is
     * below 1000, so it returns 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int originalWidth = options.outWidth;
        final int originalHeight = options.outHeight;
        int inSampleSize = 1;

        // If neither side exceeds the request, the sample size stays 1 and the image is decoded at
        // full size.
        if (originalHeight > reqHeight || originalWidth > reqWidth) {
            int halfHeight = originalHeight / 2;
            int halfWidth = originalWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Closes both streams, including the caller's input. Failures are printed instead of thrown;
     * false tells the caller that the file may hold only part of the data.
     */
    public boolean copyStreamToFile(InputStream input, File outputFile) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int read;
            // The loop ends when read returns -1 at end of stream.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a path only, with no file created. It is the same path createCamFile prepares, so
     * the two can be paired.
     */
    public File getCamFile() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), ".cam_file1");
        } else {
            file = new File(context.getFilesDir(), ".cam_file1");
        }

        return file;
    }

    public File getCropFile() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), ".crop_file1");
        } else {
            file = new File(context.getFilesDir(), ".crop_file1");
        }

        return file;
    }

    public File getCustomCamFile() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), ".cam_custom_file1");
        } else {
            file = new File(context.getFilesDir(), ".cam_custom_file1");
        }

        return file;
    }

    /**
     * Deletes an existing file and creates an empty one. Null comes back only when createNewFile
     * reports false. If deletion fails, the old file is returned as it is. An IOException is
     * printed and the path is still returned.
     */
    public File createCropFile() {
        File file;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), ".crop_file1");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file = new File(context.getFilesDir(), ".crop_file1");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Picks a maximum edge from the app's heap limit in MB: 256 MB yields 1440, 600 yields 1920.
     * Only below 32 MB does the screen matter: the larger pixel side times density, capped at 720.
     * This uses the context parameter, not the field.
     */
    public int getMaxImageSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int rawMaxImageSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        double maxMemory = Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0);
        float scale = context.getResources().getDisplayMetrics().density;

        if (maxMemory >= 512) {
            return 1920;
        } else if (maxMemory >= 256) {
            return 1440;
        } else if (maxMemory >= 128) {
            return 1200;
        } else if (maxMemory >= 64) {
            return 1080;
        } else if (maxMemory >= 32) {
            return 800;
        } else {
            return Math.min((int) (rawMaxImageSize * scale), 720);
        }
    }

    /**
     * Follows the same delete-and-recreate rules as createCropFile, for a visible JPEG name.
     */
    public File createLensFile() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), "Lens1.jpg");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file = new File(context.getFilesDir(), "Lens1.jpg");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Follows the same rules as createCropFile. The resulting path matches getCamFile.
     */
    public File createCamFile() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), ".cam_file1");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file = new File(context.getFilesDir(), ".cam_file1");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Follows the same rules as createCropFile. The resulting path matches getCustomCamFile.
     */
    public File createCustomCamFile() {
        File file;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalFilesDir(null), ".cam_custom_file1");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file = new File(context.getFilesDir(), ".cam_custom_file1");
            try {
                if (!(file.exists() && !file.delete()) && !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Fits the bitmap within the bounds as they apply after rotation. For 4000x3000 with max
     * 1200x800 and ROTATE_90, the targets swap to 800x1200, dx=5 beats dy=2.5, and the scaled size
     * is 800x600. Rotating gives 600x800, inside 1200x800.
     */
    public Bitmap scaleAndRotate(Bitmap bitmap, int maxWidth, int maxHeight, int exifOrientation) throws OutOfMemoryError, NullPointerException {
        final int sourceWidth;
        final int sourceHeight;
        if (bitmap == null) {
            return null;
        }
        sourceWidth = bitmap.getWidth();
        sourceHeight = bitmap.getHeight();

        // Target width/height are swapped for 90 or 270 degree orientations
        final boolean swapped = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                exifOrientation == ExifInterface.ORIENTATION_ROTATE_270;
        final int targetWidth = swapped ? maxHeight : maxWidth;
        final int targetHeight = swapped ? maxWidth : maxHeight;

        // Check if we really have to scale
        final boolean scaleNeeded = sourceWidth > targetWidth
                || sourceHeight > targetHeight;

        final int scaledWidth;
        final int scaledHeight;
        if (scaleNeeded) {
            double dx = sourceWidth / (double) targetWidth;
            double dy = sourceHeight / (double) targetHeight;
            // Scales along the axis with the larger overshoot, so both sides fit; the other side
            // is truncated to int.
            if (dx > dy) {
                scaledWidth = targetWidth;
                scaledHeight = (int) (sourceHeight * (targetWidth / (double) sourceWidth));
            } else {
                scaledHeight = targetHeight;
                scaledWidth = (int) (sourceWidth * (targetHeight / (double) sourceHeight));
            }
        } else {
            scaledWidth = sourceWidth;
            scaledHeight = sourceHeight;
        }

        // Neither scaling nor rotation needed
        if (!scaleNeeded && exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
            // This is the caller's own instance, not a copy.
            return bitmap;
        }

        // Without rotation a plain scaled bitmap is enough
        if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
            // Any defined orientation takes the matrix path, including NORMAL or flip values.
            // applyExifRotation leaves the matrix unchanged for those, so they are only scaled.
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        } else {
            Matrix scaleMatrix = new Matrix();
            float scaleWidth = scaledWidth / (float) sourceWidth;
            float scaleHeight = scaledHeight / (float) sourceHeight;
            scaleMatrix.postScale(scaleWidth, scaleHeight);

            applyExifRotation(scaleMatrix, exifOrientation);

            return Bitmap.createBitmap(bitmap, 0, 0,
                    sourceWidth, sourceHeight,
                    scaleMatrix, true);
        }
    }

    /**
     * Post-rotation applies after the scale already on the matrix. 270 is expressed as -90, which
     * is the same turn. Values other than 90, 180 and 270 leave the matrix as it was.
     */
    protected void applyExifRotation(Matrix matrix, int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90f);
                break;
        }
    }
}

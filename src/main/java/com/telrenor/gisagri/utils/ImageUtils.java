/*
 * Loads a photo file into an ImageView in four steps: decode it downsampled toward a target size,
 * turn it upright from its EXIF orientation tag, cut it to a square thumbnail, and show the view.
 */
package com.telrenor.gisagri.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.support.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

public class ImageUtils {

    public static void setImageViewFromPath(ImageView img, String imgPath, Integer width, Integer height) throws IOException {
        // A null width or height falls back to the view's current size. Before layout that size is
        // 0, scaleFactor then stays 1 and the full image is decoded.
        int targetW = width == null ? img.getWidth() : width;
        int targetH = height == null ? img.getHeight() : height;
        Bitmap bitmap;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first decode reads only the image's width and height, not its pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        int scaleFactor = 1;
        if ((targetW > 0) && (targetH > 0)) {
            // Uses integer division. Example: a 4000x3000 photo with a 500x500 target gives min(8,
            // 6) = 6, which BitmapFactory rounds down to a sample size of 4. A photo smaller than
            // the target gives 0, which decodes at full size.
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

        bitmap = BitmapFactory.decodeFile(imgPath, bmOptions);

        ExifInterface exif = new ExifInterface(imgPath);
        // Defaults to 1 when the tag is missing. Only the three rotation values change the bitmap;
        // other orientations are left as decoded.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270);
                break;
        }
        int dimentsion = getSquareCropDimensionForBitmap(bitmap);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, dimentsion, dimentsion);

        img.setImageBitmap(bitmap);
        img.setVisibility(View.VISIBLE);

    }

    /**
     * Recycles the input bitmap, so callers must use only the returned one.
     */
    public static Bitmap rotateImage(Bitmap img, int dregree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(dregree);
        Bitmap rotatedImage = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImage;
    }

    /**
     * Gives the shorter side, or 0 for a null bitmap.
     */
    private static int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        return bitmap != null ? Math.min(bitmap.getHeight(), bitmap.getWidth()) : 0;
    }
}

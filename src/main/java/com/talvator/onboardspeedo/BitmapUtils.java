package com.talvator.onboardspeedo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * Decodes image files at a size suited to a target area.
 */
public class BitmapUtils {
    public static Bitmap decodeSampled(String imagePath, int destWidth, int destHeight){
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the image dimensions and allocates no pixels. If decoding fails,
        // the outWidth and outHeight values are -1, so the later test leaves inSampleSize at 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        // Raw height and width of image
        final float height = options.outHeight;
        final float width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 4000x3000 image on a 1080x1920 screen takes the width > height branch.
        // round(3000 / 1920) = round(1.56) = 2.
        if (height > destHeight || width > destWidth) {
            // Calculate ratios of height and width to desired height and width
            if (width > height) {
                // Rounding can yield 0, for example when height is 800 and destHeight is 1920.
                // BitmapFactory treats any value of 1 or less as 1.
                inSampleSize = Math.round(height / destHeight);
            } else {
                inSampleSize = Math.round(width / destWidth);
            }
        }
        // Decode bitmap with inSampleSize set
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public static Bitmap decodeScaled(String imagePath, Activity activity){
        Point size = new Point();
        // Size of the default display in its current orientation, so the result changes with
        // rotation.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        int destWidth = size.x;
        int destHeight = size.y;
        return decodeSampled(imagePath, destWidth, destHeight);
    }
}

/*
 * Builds circular image bitmaps, optionally ringed by a stroked border, tints drawables, and loads
 * a size-limited bitmap from a file. Both getCircleBitmap overloads allocate a transparent
 * ARGB_8888 square and pass its canvas to drawCircleImage, which masks the photo into a circle.
 * The bordered variant then strokes a ring on top of that result.
 */
package com.lansanix.mypso.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap getCircleBitmap(Bitmap photoBitmap, int radius) {
        // Each side is twice the radius, with the circle centred in the square: radius 50 gives a
        // 100x100 bitmap centred at (50, 50).
        Bitmap output = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        drawCircleImage(canvas, photoBitmap, radius, radius, radius);
        return output;
    }

    public static Bitmap getCircleBitmap(Bitmap photoBitmap, int radius, int radiusOutside, int outsideBorderWidth, int outsideBorderColor) {
        // Each side is 2*(radiusOutside+outsideBorderWidth), so radiusOutside 40 and border 5 give
        // 90x90 with centre 45. The extra room holds the stroke, which extends half its width to
        // each side of the circle path.
        Bitmap output = Bitmap.createBitmap(radiusOutside*2+outsideBorderWidth*2, radiusOutside*2+outsideBorderWidth*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Circle inside with photoBitmap
        drawCircleImage(canvas, photoBitmap, radiusOutside+outsideBorderWidth, radiusOutside+outsideBorderWidth, radius);

        // Circle outside with stroke
        Paint paint = new Paint();
        paint.setColor(outsideBorderColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outsideBorderWidth);
        // The border is drawn after the photo because drawCircleImage clears the whole canvas
        // first and would erase anything drawn before it.
        canvas.drawCircle(output.getWidth()/2, output.getHeight()/2, radiusOutside, paint);

        return output;
    }

    public static void drawCircleImage(Canvas canvas, Bitmap photoBitmap, int x, int y, int radius) {
        Paint paint = new Paint();
        Rect srcRect = new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
        Rect rect = new Rect(x-radius, y-radius, x+radius, y+radius);
        paint.setAntiAlias(true);
        // Clears every pixel of the canvas to transparent, not just the circle's area.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawCircle(x, y, radius, paint);

        // SRC_IN keeps the bitmap only where the grey circle already has pixels, so the circle
        // acts as an alpha mask. The whole source image is scaled into the 2*radius square, so a
        // non-square photo is stretched.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(photoBitmap, srcRect, rect, paint);
    }

    public static Drawable getColoredDrawable(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // that share it. SRC_IN keeps the drawable's alpha and replaces its colour, and the same
        // instance that was passed in is returned.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Bitmap getBitmapFromFile(String filePath, int maxImageWidth, int maxImageHeight) {
        // Stays null if the file cannot be opened, so callers get null in that case.
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            dk.alririo.platforms.bmp.bitmap.utils.BitmapUtils.Options options = new dk.alririo.platforms.bmp.bitmap.utils.BitmapUtils.Options()
                    .setInputStream(is)
                    .setMaxWidth(maxImageWidth)
                    .setMaxHeight(maxImageHeight);
            // Decoding and the width and height limits are left to the library's processBitmap,
            // which reads from the open stream.
            bitmap = dk.alririo.platforms.bmp.bitmap.utils.BitmapUtils.processBitmap(options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    // The stream is closed here whether or not decoding succeeded.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

}

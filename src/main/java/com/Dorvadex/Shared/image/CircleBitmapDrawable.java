/*
 * Makes round, centre-cropped copies of bitmaps by painting a circle with the source bitmap as its
 * shader.
 */
package com.Dorvadex.Shared.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircleBitmapDrawable {
    /**
     * Crops the bitmap to the largest centred circle; the corners become transparent. A null
     * bitmap gives null.
     */
    public static Bitmap createCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The diameter is the shorter side, so a 200x100 bitmap gives a 100x100 result.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix offset = new android.graphics.Matrix();
        // Shifts the source so that its centre lands on the square's centre; for 200x100 the shift
        // is -50 on x and 0 on y.
        offset.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(offset);
        paint.setShader(shader);
        // The anti-alias flag smooths the circle's edge against the transparent corners.
        new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return circle;
    }
}

/*
 * Crops a bitmap to a round picture: it makes a square ARGB_8888 bitmap as wide as the source's
 * shorter side, then paints on it a circle filled with the source through a shader. Pixels outside
 * the circle are never drawn, so they stay transparent.
 */
package ru.lorvator.coreapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtil {

    /**
     * The largest centred circle of the bitmap, transparent outside it; null gives null.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Shifting by half the surplus puts the source's centre on the square's centre. For a
        // 100×60 source, size is 60 and x moves by -20, so the circle drawn at (50,30) with radius
        // 30 lands at (30,30).
        canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
        return output;
    }
}

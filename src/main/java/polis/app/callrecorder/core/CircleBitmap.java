/*
 * Draws a bitmap as a round picture through a clamped BitmapShader. toCircle makes a square bitmap
 * with transparent corners. draw fits the circle into the Drawable's bounds.
 */
package polis.app.callrecorder.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** A Drawable that draws its bitmap as a circle. */
public class CircleBitmap extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    /** The bitmap cut to a circle, transparent outside it. */
    public Bitmap toCircle() {
        // The shader is anchored at the bitmap origin, so the circle covers the top-left square.
        // For a 200x100 bitmap, size is 100 and the circle shows the left 100 columns.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return circle;
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Each axis is scaled on its own. A 100x100 bitmap in 200x100 bounds is therefore drawn as
        // an ellipse 200 wide and 100 high.
        canvas.scale(getBounds().width() / (float) bitmap.getWidth(), getBounds().height() / (float) bitmap.getHeight());
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The area outside the circle is transparent, so the drawable can never be opaque.
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Supplies an invisible drawable whose intrinsic size is whatever the setters last stored, so it
 * can reserve space in a layout. Drawing, alpha and color filter calls do nothing, and it reports
 * itself as transparent.
 */
package iOS.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws nothing, of a set intrinsic width and height.
 */
public class EmptyDrawable extends Drawable {
    /**
     * Both sizes stay -1 until set, which Drawable treats as having no intrinsic size.
     */
    private int width = -1;
    private int height = -1;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {}

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}

/*
 * Extends the platform text view with an animated text color change and a separate alpha for its
 * drawing. A timed setTextColor records start and end ARGB channels in an Animator; each onDraw
 * applies the current color, draws, and invalidates until the animator stops, then calls the
 * finish listener once and clears it. finishColorTransition jumps to the end color at once.
 */
package iOS.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import iOS.animation.Animator;
import iOS.animation.OnAnimationFinishedListener;

public class TextView extends android.widget.TextView {
    
    /**
     * Animates four channels in a, r, g, b order; its listener field holds the optional finish
     * callback.
     */
    private Animator colorTransition = new Animator();
    private int alpha = 255;
    
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TextView(Context context) {
        super(context);
    }
    
    public void setTextColor(int color, int duration) {
        setTextColor(color, duration, null, null);
    }
    
    public void setTextColor(int color, int duration, Interpolator interpolator) {
        setTextColor(color, duration, interpolator, null);
    }
    
    public void setTextColor(int color, int duration, Interpolator interpolator,
            OnAnimationFinishedListener onAnimationFinished) {
        // Starts from the color now shown, so a transition begun during another continues smoothly
        // from where it is.
        int argb = getCurrentTextColor();
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        int a = Color.alpha(argb);
        float[] start = new float[] { a, r, g, b };
        
        argb = color;
        r = Color.red(argb);
        g = Color.green(argb);
        b = Color.blue(argb);
        a = Color.alpha(argb);
        float[] end = new float[] { a, r, g, b };
        
        // Replaces any earlier listener without calling it.
        colorTransition.listener = onAnimationFinished;
        colorTransition.start(start, end, duration, interpolator);
        invalidate();
    }
    
    public void finishColorTransition() {
        // Does nothing when no transition is running.
        if (colorTransition.isAnimating()) {
            setTextColor(colorTransition.getEndValueInt());
            colorTransition.stop();
            onColorTransitionFinished();
        }
    }
    
    private void onColorTransitionFinished() {
        OnAnimationFinishedListener listener = (OnAnimationFinishedListener) colorTransition.listener;
        if (listener != null) {
            listener.onAnimationFinished();
            colorTransition.listener = null;
        }
    }
    
    public void setTextAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int c = -1;
        // A layer is saved only when not fully opaque, and c stays -1 otherwise so no restore
        // happens.
        if (alpha != 0xff) {
            c = canvas.saveLayerAlpha(null, alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        }
        
        if (colorTransition.isAnimating()) {
            // Same a, r, g, b order as the start and end arrays.
            int[] argb = colorTransition.getValuesInt();
            int colorCurrent = Color.argb(argb[0], argb[1], argb[2], argb[3]);
            setTextColor(colorCurrent);
            super.onDraw(canvas);
            if (colorTransition.isAnimating())
                invalidate();
            else
                onColorTransitionFinished();
        } else
            super.onDraw(canvas);
        
        if (c >= 0)
            canvas.restoreToCount(c);
    }
}

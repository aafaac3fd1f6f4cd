/*
 * Wraps another drawable and fades it out by setting the wrapped drawable's alpha from an Animator
 * on every frame. draw applies the current value, draws, and keeps asking for frames with
 * invalidateSelf while the animation runs. When a frame sees that the run has just ended, it fires
 * the optional finish listener and clears it. fadeOut starts the run, stopFading cancels it
 * without notifying, and finishFading jumps straight to the end value and notifies at once. Alpha,
 * color filter, bounds and opacity pass through to the wrapped drawable.
 */
package iOS.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import iOS.animation.Animator;
import iOS.animation.OnAnimationFinishedListener;

public class AlphaTransitionDrawable extends Drawable {
    private Drawable d;
    private Animator animator = new Animator();
    
    public AlphaTransitionDrawable(Drawable d) {
        super();
        this.d = d;
    }

    @Override
    public void draw(Canvas canvas) {
        // Read before drawing so that a run ending during this frame can still be noticed below
        // and reported.
        boolean wasAnimating = animator.isAnimating();
        
        if (wasAnimating) {
            d.setAlpha(animator.getValueInt());
        }
        
        d.draw(canvas);
        
        if (animator.isAnimating()) {
            invalidateSelf(); // to draw next frame on next request
        } else if (wasAnimating && animator.listener != null) {
            OnAnimationFinishedListener listener = (OnAnimationFinishedListener)animator.listener;
            listener.onAnimationFinished();
            // Cleared so that later frames, which find no running animation, do not fire it again.
            animator.listener = null;
        }
    }
    
    public void fadeOut(int time) {
        fadeOut(time, null);
    }
    
    public void fadeOut(int time, OnAnimationFinishedListener listener) {
        animator.listener = listener;
        // Runs from fully opaque (255) to fully transparent (0) over the given time.
        animator.start(255, 0, time);
        invalidateSelf();
    }
    
    public void stopFading() {
        animator.stop();
        animator.listener = null;
    }
    
    public void finishFading() {
        if (animator.isAnimating()) {
            // Sets the end value directly, so the next draw shows the final state without stepping
            // through the rest of the fade.
            d.setAlpha(animator.getEndValueInt());
            animator.stop();
            OnAnimationFinishedListener listener = (OnAnimationFinishedListener)animator.listener;
            if (listener != null) {
                listener.onAnimationFinished();
            }
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return d.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        d.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        d.setColorFilter(cf);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        d.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        d.setBounds(bounds);
    }
}

/*
 * Draws an on/off toggle whose colored fill, label bitmaps and thumb all follow one horizontal
 * offset, thumbX, which runs from 0 (off) to getMaxThumbX() (on). onTouchEvent checks the enabled
 * flag and hit area before passing events to a GestureDetector. A tap flips the state and starts
 * an Animator, a mostly horizontal drag moves the thumb directly, and release snaps it to the
 * nearer end. Each onDraw reads the animator, invalidates again while it runs, and posts the
 * animation-end callback once it stops. Pixel sizes, label positions, the paint and cached bitmaps
 * are static, so every instance shares them.
 */
package iOS.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import iOS.animation.Animator;
import iOS.util.BitmapLoader;

import java.lang.ref.SoftReference;

import net.norteza.iOS.R;

public class Switcher extends View implements TouchOccupier {
    
    /**
     * Length in ms of a tap-triggered slide, and also the minimum gap between taps for a tap to
     * animate; a quarter of it times the snap after a drag.
     */
    public static final int ANIMATION_DURATION = 200;
    
    /**
     * Shared by every instance and reset before each use, by onDraw and by both label builders.
     */
    private static Paint paint = new Paint();
    
    private static BitmapLoader bitmapLoader;
    
    /**
     * Held softly so the label bitmaps can be reclaimed; getBitmapOn and getBitmapOff rebuild them
     * on demand, and clearOnOffCache drops them.
     */
    private static SoftReference<Bitmap> bitmapOn, bitmapOff;
    
    // The coordinate of ON/OFF to be drawn on the switcher
    
    private static int onX = -1;
    /**
     * A negative onY is the "not computed" flag that onDraw checks before calling
     * computeOnOffLocation; clearOnOffCache resets all four to -1.
     */
    private static int onY = -1;
    private static int offX = -1;
    private static int offY = -1;
    /**
     * Filled lazily by getTextSize.
     */
    private static int textSize = -1;
    
    /**
     * Pixel sizes computed once in init from dp values and shared; a negative thumbWidth means
     * they are not computed yet, so they follow the display metrics of the first instance built.
     */
    private static int thumbWidth = -1;
    private static int thumbHeight = -1;
    private static int switcherHeight = -1;
    private static int switcherWidth = -1;
    
    private GestureDetector gestureDetector;
    private DisplayMetrics displayMetrics;
    /**
     * X of the ACTION_DOWN, the reference point for the drag distance in onScroll.
     */
    private float touchX;
    /**
     * thumbX at ACTION_DOWN, or -1 when the down landed outside the hit area; while negative, move
     * events are not passed on and up or cancel skip the detector.
     */
    private int touchThumbX = -1;
    /**
     * Offset of the track inside the view, set in onSizeChanged and used for drawing and hit
     * testing.
     */
    private int switcherLeft, switcherTop;
    /**
     * True during a shown press or a claimed drag; it picks the pressed thumb bitmap and is what
     * touchOccupied reports.
     */
    private boolean pressed = false;
    private boolean on = false;
    /**
     * Current thumb offset in pixels from the track's left edge.
     */
    private int thumbX = 0;
    
    /**
     * Uptime of the previous tap, used to skip the slide on rapid taps.
     */
    private long lastTap = 0;
    
    /**
     * Opacity 0..255 for the track layer; at 255 a plain layer is saved instead of an alpha layer.
     */
    private int alpha = 255;
    private boolean orange = false;
    /**
     * Kept separately because setEnabled is overridden without calling the superclass.
     */
    private boolean enabled = true;
    
    /**
     * Drives thumbX during slides and snaps; onDraw reads its value each frame.
     */
    private Animator anim = new Animator();
    
    private OnAnimationEndListener onAnimationEnd;
    private View.OnClickListener onClick;
    
    /**
     * Posted from onDraw instead of being called there, so the listener runs after the current
     * draw pass.
     */
    private Runnable onAnimationEndCaller = new Runnable() {
        @Override
        public void run() {
            if (onAnimationEnd != null)
                onAnimationEnd.onAnimationEnd(Switcher.this);
        }
    };
    
    public Switcher(Context context) {
        super(context);
        init();
    }
    
    public Switcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Creates this view's gesture detector and, the first time any Switcher is built, the shared
     * bitmap loader and pixel sizes; at density 2.0 the track is 158 x 54 px and the thumb 58 x 54
     * px.
     */
    @SuppressLint("NewApi")
    private void init() {
        gestureDetector = new GestureDetector(gestureListener);
        
        displayMetrics = getResources().getDisplayMetrics();
        
        if (bitmapLoader == null)
            bitmapLoader = new BitmapLoader(getContext());
        
        if (thumbWidth < 0) {
            thumbWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, displayMetrics));
            thumbHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, displayMetrics));
            switcherHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, displayMetrics));
            switcherWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 79, displayMetrics));
        }
    }
    
    /**
     * Bold, anti-aliased text at the size from getTextSize, used for rendered labels.
     */
    private void setTextConfig(Paint textPaint) {
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(getTextSize());
    }
    
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Centers the track horizontally with an extra 1 dp shift; with width 200, track 158 and
        // density 2 this gives (200 - 160) / 2 + 2 = 22.
        switcherLeft = Math.round((width - (switcherWidth + density)) / 2 + density);
        switcherTop = (height - switcherHeight) / 2;
    }
    
    /**
     * Draws in two stages: into an offscreen layer translated and clipped to the track go the
     * fills, labels, shadow and finally the mask; the layer is then composited with the alpha, and
     * the thumb is drawn on top outside the layer, so neither the mask nor the alpha affects it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        
        // Captured before the value is read so that the first frame after the animation stops can
        // fire the end callback exactly once.
        boolean wasAnimating = anim.isAnimating();
        if (wasAnimating)
            thumbX = anim.getValueInt();
        
        int saveFlags = Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG;
        int c = alpha == 0xff ? canvas.saveLayer(null, null, saveFlags) :
                canvas.saveLayerAlpha(null, alpha, saveFlags);
        canvas.translate(switcherLeft, switcherTop);
        canvas.clipRect(0, 0, switcherWidth, switcherHeight);
        
        Bitmap thumb = bitmapLoader.getBitmap(pressed ? R.drawable.switch_thumb_pressed : R.drawable.switch_thumb);
        Bitmap mask = bitmapLoader.getBitmap(R.drawable.switch_mask);
        Bitmap shadow = bitmapLoader.getBitmap(R.drawable.switch_shadow);
        
        // Boundary between the two fills, at the thumb bitmap's center; thumbX 20 with a 58 px
        // thumb gives 49.
        float linear = thumbX + thumb.getWidth() / 2;
        
        Paint p = paint;
        
        p.reset();
        
        // The covered switcher
        
        p.setColor(orange ? 0xffff7f00 : 0xff007fea);
        // Both fills are given the whole view size, but the clip limits them to the track.
        canvas.drawRect(0, 0, linear, getHeight(), p);
        p.setColor(0xffeeeeee);
        canvas.drawRect(linear, 0, getWidth(), getHeight(), p);
        
        // Positions are worked out on first draw because they depend on the label bitmaps.
        if (onY < 0)
            computeOnOffLocation();
        
        // The ON/OFF
        
        canvas.drawBitmap(getBitmapOn(), thumbX - density + onX, onY, null);
        // Both labels move with the thumb: onX is negative, so the on label sits left of the thumb
        // and the off label right of it.
        canvas.drawBitmap(getBitmapOff(), thumbX - density + offX, offY, null);
        
        // The shadow above the ON/OFF and switcher
        
        canvas.drawBitmap(shadow, 0, 0, null);
        
        // The reveal mask
        
        p.reset();
        // The reset just before is needed because building labels earlier in this draw may have
        // left text settings and a shadow layer on the shared paint; DST_IN then keeps layer
        // pixels only where the mask is opaque, giving the track its shape.
        p.setXfermode(getXferMask());
        canvas.drawBitmap(mask, 0, 0, p);
        
        // OK, recover the canvas status
        
        canvas.restoreToCount(c);
        
        // The thumb
        
        canvas.drawBitmap(thumb, switcherLeft + thumbX - density - density, switcherTop, null);
        
        // Keep requesting frames while the animator runs.
        if (anim.isAnimating())
            invalidate();
        else if (wasAnimating) {
            if (onAnimationEnd != null)
                post(onAnimationEndCaller);
        }
    }
    
    /**
     * The default is 80 x 27 dp; an EXACTLY spec can only enlarge it, and AT_MOST or UNSPECIFIED
     * specs leave the default.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, displayMetrics));
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, displayMetrics));
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY)
            width = Math.max(width, MeasureSpec.getSize(widthMeasureSpec));
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY)
            height = Math.max(height, MeasureSpec.getSize(heightMeasureSpec));
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * Shared DST_IN transfer mode, recreated if the soft reference is cleared.
     */
    private static SoftReference<Xfermode> xferMask;
    
    private Xfermode getXferMask() {
        Xfermode xfer = xferMask == null ? null : xferMask.get();
        if (xfer == null)
            xferMask = new SoftReference<Xfermode>(xfer = new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        return xfer;
    }
    
    /**
     * A 54 px track gives 54 * 2 / 3 = 36 px text.
     */
    private int getTextSize() {
        if (textSize < 0) {
            textSize = switcherHeight * 2 / 3;
        }
        return textSize;
    }
    
    /**
     * Centers each label in the span of width diff beside the thumb, relative to thumbX. With
     * track 158 and thumb 58, diff is 100; a 40 px on label gets onX = -(30 + 40) = -70, spanning
     * -70..-30, and a 50 px off label gets offX = 58 + 25 = 83, spanning 83..133. offY adds 1 dp
     * after an integer halving.
     */
    private void computeOnOffLocation() {
        Bitmap bitmap = getBitmapOn();
        onY = (switcherHeight - bitmap.getHeight()) / 2;
        int diff = switcherWidth - thumbWidth;
        onX = -((diff - bitmap.getWidth()) / 2 + bitmap.getWidth());
        
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        bitmap = getBitmapOff();
        offY = Math.round((switcherHeight - bitmap.getHeight()) / 2 + density);
        offX = thumbWidth + (diff - bitmap.getWidth()) / 2;
    }
    
    /**
     * True for every language code not starting with "ko" or "zh"; those two use drawable
     * resources instead of rendered text.
     */
    private boolean usingEnglish() {
        String language = getResources().getConfiguration().locale.getLanguage();
        return !language.startsWith("ko") && !language.startsWith("zh");
    }
    
    /**
     * Returns the cached on label or builds it: rendered text mode draws white text with a 1 px
     * upward shadow into a bitmap sized to the text bounds plus one row for that shadow; drawing
     * at -rect.left, -rect.top + 1 moves the glyph box to the origin, one row down.
     */
    private Bitmap getBitmapOn() {
        Bitmap bitmap = bitmapOn == null ? null : bitmapOn.get();
        if (bitmap == null) {
            if (usingEnglish()) {
                Paint p = paint;
                p.reset();
                setTextConfig(p);
                p.setColor(0xffffffff);
                
                Rect rect = new Rect();
                p.getTextBounds("ВК", 0, 2, rect);
                bitmap = Bitmap.createBitmap(rect.width(), rect.height() + 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                p.setShadowLayer(1, 0, -1, 0x80000000);
                canvas.drawText("ВК", -rect.left, -rect.top + 1, p);
            } else
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_on);
            bitmapOn = new SoftReference<Bitmap>(bitmap);
        }
        return bitmap;
    }
    
    /**
     * Same as getBitmapOn but with grey text, no shadow and no extra row.
     */
    private Bitmap getBitmapOff() {
        Bitmap bitmap = bitmapOff == null ? null : bitmapOff.get();
        if (bitmap == null) {
            if (usingEnglish()) {
                Paint p = paint;
                p.reset();
                setTextConfig(p);
                p.setColor(0xff7c7c7c);
                
                Rect rect = new Rect();
                p.getTextBounds("ВЫК", 0, 3, rect);
                bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawText("ВЫК", -rect.left, -rect.top, p);
            } else
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_off);
            bitmapOff = new SoftReference<Bitmap>(bitmap);
        }
        return bitmap;
    }
    
    /**
     * Jumps without animation: stops any slide and puts the thumb at the matching end, calling
     * neither the click nor the animation-end listener; passing the current state does nothing.
     */
    public void setOn(boolean on) {
        if (on != this.on) {
            this.on = on;
            anim.stop();
            int value = on ? getMaxThumbX() : 0;
            if (thumbX != value) {
                thumbX = value;
                invalidate();
            }
        }
    }
    
    public boolean isOn() {
        return on;
    }
    
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            pressed = false;
            
            long time = SystemClock.uptimeMillis();
            boolean animate = time - lastTap > ANIMATION_DURATION;
            lastTap = time;
            
            int maxThumbX = getMaxThumbX();
            if (!animate)
                anim.stop();
            // Easing is used only when the slide starts at an end; a tap during a running slide
            // passes null.
            Interpolator interpolator = thumbX == 0 || thumbX == maxThumbX ? getInterpolator() : null;
            if (on) {
                on = false;
                if (animate)
                    anim.start(thumbX, 0, ANIMATION_DURATION, interpolator);
                else {
                    thumbX = 0;
                    if (onAnimationEnd != null)
                        onAnimationEnd.onAnimationEnd(Switcher.this);
                }
            } else {
                on = true;
                if (animate)
                    anim.start(thumbX, maxThumbX, ANIMATION_DURATION, interpolator);
                else {
                    thumbX = maxThumbX;
                    if (onAnimationEnd != null)
                        onAnimationEnd.onAnimationEnd(Switcher.this);
                }
            }
            invalidate();
            
            if (onClick != null)
                onClick.onClick(Switcher.this);
            
            return true;
        }
        
        @Override
        public void onShowPress(MotionEvent e) {
            pressed = true;
            invalidate();
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!pressed) {
                if (Math.abs(distanceX) >= Math.abs(distanceY) * 4) {
                    pressed = true;
                    invalidate();
                } else
                    return false;
            }
            
            int thumbX = touchThumbX + Math.round(e2.getX() - touchX);
            thumbX = Math.max(thumbX, 0);
            thumbX = Math.min(thumbX, getMaxThumbX());
            if (Switcher.this.thumbX != thumbX) {
                Switcher.this.thumbX = thumbX;
                invalidate();
            }
            
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {}
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };
    
    private static SoftReference<Interpolator> interpolator;
    
    /**
     * One shared easing instance, recreated if its soft reference is cleared.
     */
    private static Interpolator getInterpolator() {
        Interpolator i = interpolator != null ? interpolator.get() : null;
        if (i == null)
            interpolator = new SoftReference<Interpolator>(i = new AccelerateDecelerateInterpolator());
        return i;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (enabled) {
                result = touchThumbX >= 0 ? gestureDetector.onTouchEvent(event) : false;
                break;
            }
            // A disabled switcher treats the move as a cancel
            event.setAction(MotionEvent.ACTION_CANCEL);
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Runs only when a press is active and the detector did not handle the event; a tap is
            // handled by onSingleTapUp, which clears pressed.
            if ((touchThumbX < 0 || !gestureDetector.onTouchEvent(event)) && pressed) {
                pressed = false;
                
                // Cancel keeps the current state; up picks the side holding the thumb's center, so
                // track 158, thumb 58 and thumbX 30 give mid 59, not above 79, hence off.
                boolean on = event.getAction() == MotionEvent.ACTION_CANCEL ? this.on : getThumbMidX() > switcherWidth / 2;
                if (this.on != on) {
                    this.on = on;
                    if (onClick != null)
                        onClick.onClick(this);
                }
                
                int maxX = getMaxThumbX();
                // Between the ends the thumb snaps in a quarter of the usual time and onDraw
                // reports the end; at an end nothing moves, so the listener is called directly.
                if (thumbX > 0 && thumbX < maxX) {
                    if (on)
                        anim.start(thumbX, maxX, ANIMATION_DURATION / 4);
                    else
                        anim.start(thumbX, 0, ANIMATION_DURATION / 4);
                } else {
                    if (onAnimationEnd != null)
                        onAnimationEnd.onAnimationEnd(this);
                }
                
                invalidate();
            }
            break;
        case MotionEvent.ACTION_DOWN:
            if (!enabled) {
                result = false;
                break;
            }
            touchX = event.getX();
            float y = event.getY();
            
            // The hit area is the track grown by a thumb's width sideways and a thumb's height
            // vertically.
            if (touchX < switcherLeft - thumbWidth
                    || y < (switcherTop - thumbHeight)
                    || touchX >= switcherLeft + switcherWidth + thumbWidth
                    || y >= (switcherTop + switcherHeight + thumbHeight)) {
                touchThumbX = -1;
                break;
            }
            
            touchThumbX = thumbX;
            gestureDetector.onTouchEvent(event);
            break;
        default:
            // Other actions reach the detector whatever the enabled flag.
            gestureDetector.onTouchEvent(event);
        }
        
        return result;
    }
    
    private int getMaxThumbX() {
        // With track 158, thumb 58 and density 2 this is 158 - 58 + 6 = 106.
        float _3dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics);
        return Math.round(switcherWidth - thumbWidth + _3dp);
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClick = l;
    }
    
    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.onAnimationEnd = listener;
    }
    
    private int getThumbMidX() {
        // Uses the dp-derived thumbWidth, not the bitmap width used for the fill boundary.
        return thumbX + thumbWidth / 2;
    }
    
    @Override
    public boolean touchOccupied() {
        return pressed;
    }
    
    /**
     * Fades the track, labels and shadow; the thumb is drawn outside the layer and keeps full
     * opacity.
     */
    public void setSwitcherAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }
    
    public void setOrange(boolean orange) {
        if (this.orange != orange) {
            this.orange = orange;
            invalidate();
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Only stores the flag, so isEnabled and the View's own enabled state do not change.
        this.enabled = enabled;
    }
    
    public static void clearOnOffCache() {
        // Cleared positions and bitmaps are rebuilt on the next draw of any Switcher, using the
        // locale in effect then; sizes and text size stay.
        bitmapOn = bitmapOff = null;
        onX = onY = offX = offY = -1;
    }
    
    /**
     * Called when a slide, snap or instant toggle completes.
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd(Switcher sw);
    }
}

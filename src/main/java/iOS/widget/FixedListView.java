/*
 * A vertical list widget that inflates one child view per adapter item, with no scrolling or
 * recycling, and stacks them with dividers inside a rounded border drawn in a solid or 3D style.
 * The adapter's observer rebuilds the children, onMeasure and onLayout stack them, and
 * dispatchDraw paints the border, renders background, children and dividers into a layer, and cuts
 * that layer's corners round with a shared mask bitmap. Touch handling presses an item after a
 * short delay, swaps in a selector bar background and fades it out on release, and reports the
 * click. It also runs alpha and height expand or collapse animations on single items through one
 * self-reposting Handler runnable.
 */
package iOS.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;

import iOS.animation.Animator;
import iOS.animation.OnAnimationFinishedListener;
import iOS.graphics.drawable.AlphaTransitionDrawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.norteza.iOS.R;

/**
 * Static scratch objects and caches are shared by every instance and are rewritten on each use, so
 * they rely on all drawing happening on the UI thread.
 */
public class FixedListView extends ViewGroup {

    /**
     * Receives the pressed child view, its child index (which equals the adapter position) and the
     * adapter's id for that position.
     */
    public interface OnItemClickListener {
        void onItemClick(FixedListView parent, View view, int position, long id);
    }

    public static final int BORDER_STYLE_SOLID = 1;
    public static final int BORDER_STYLE_3D = 2;

    public static final int ANIMATION_EXPAND = 1;
    public static final int ANIMATION_COLLAPSE = 2;

    /**
     * Modes for transitionView: show pressed colours, animate back to the default colours, or
     * restore the saved state at once.
     */
    private static final int TRANSITION_INVERT = 1;
    private static final int TRANSITION_START_ANIMATION = 2;
    private static final int TRANSITION_RESTORE = 3;

    /**
     * Milliseconds shared by the bar fade, the text and image cross-fades, the delayed image
     * restore and the item expand or collapse animations.
     */
    private static final int ANIMATION_DURATION = 200;

    private static SoftReference<Canvas> cvBuffer = new SoftReference<Canvas>(null);

    /**
     * Scratch rectangles reused by maskRoundRect, dispatchDraw and getMaskBuffer; no value is kept
     * between calls.
     */
    private static Rect rect = new Rect();
    private static Rect rect2 = new Rect();
    private static RectF rectF = new RectF();

    /**
     * The corner mask is built once from the radius current at that moment and then reused by
     * every instance until the soft reference is cleared.
     */
    private static SoftReference<Bitmap> bufferMask;
    private static SoftReference<Paint> paintMask;
    /**
     * Static, so every init overwrites it with 10dp for the current display metrics.
     */
    private static float radius;

    private Drawable background;
    /**
     * Holds the ARGB fill as an unsigned value in a long, so opaque white is 0xFFFFFFFF rather
     * than the negative int -1.
     */
    private long bkColor;

    private Handler handler = new Handler();

    private ListAdapter adapter;
    private int touchSlop;
    private View pressed;
    private Drawable pressedBackground;
    private AlphaTransitionDrawable bar;
    private MotionEvent touchDown;
    /**
     * Per view, the saved ColorStateList (text views) or StateListDrawable (image views) to put
     * back once a press transition ends.
     */
    private HashMap<View, Object> backup = new HashMap<View, Object>();
    private SoftReference<Paint> paintXfer;
    private Drawable divider;
    private int dividerHeight;
    private OnItemClickListener onItemClickListener;
    /**
     * Maps each adapter item to its child view, which lets animateItem find a row by item and lets
     * a rebuild reuse the same view for the same item.
     */
    private HashMap<Object, View> itemList = new HashMap<Object, View>();
    /**
     * While set, touches are ignored and startFading does nothing.
     */
    private boolean paused = false;
    /**
     * One cache shared by getPaintBorder3D and getPaintBorderFill; setBorderStyle clears it so the
     * getter for the new style builds a Paint configured for that style.
     */
    private SoftReference<Paint> paintBorder;
    private int borderStyle = 0;

    /**
     * At most one running animator per view; a new animateItem call on the same view replaces the
     * old one.
     */
    private HashMap<View, Animator> animList = new HashMap<View, Animator>();
    private boolean animatorQueued = false;

    public FixedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedListView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs in every constructor: fixes the corner radius, picks the solid border and divider,
     * builds the selector bar and reads the touch slop used by ACTION_MOVE.
     */
    private void init() {
        ViewUtils.setDrawingCacheEnabled(this, true);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        setBackgroundColor(Color.TRANSPARENT);
        // The overridden setBackgroundColor above stored transparent; this resets the fill to
        // opaque white, which drawBackground paints when no drawable is set.
        bkColor = 0xFFFFFFFFL;
        background = null;

        // At a density of 2 this is 20 pixels.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, dm);
        // borderStyle starts at 0, so this call always passes its change check and sets divider
        // and dividerHeight, which drawInSquare and onMeasure need.
        setBorderStyle(BORDER_STYLE_SOLID);

        Drawable d = getResources().getDrawable(R.drawable.list_selector_bar);
        // mutate gives this view its own drawable state, so the alpha changes made by the fade
        // don't reach other users of the resource.
        bar = new AlphaTransitionDrawable(d.mutate());

        ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
    }

    /**
     * Rebuilds the children in adapter order, handing the view made earlier for the same item back
     * to getView as its convertView. Items are matched by equals and hashCode, so equal items
     * share one entry, and the later position overwrites the earlier one in newList.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            HashMap<Object, View> newList = new HashMap<Object, View>();

            int count = adapter.getCount();
            for (int i=0; i<count; ++i) {
                Object item = adapter.getItem(i);
                View v = itemList.get(item);
                // Removing first lets addView re-insert the reused view at its new index i.
                if (v != null)
                    removeView(v);

                v = adapter.getView(i, v, FixedListView.this);
                ViewUtils.setDrawingCacheEnabled(v, true);
                addView(v, i);
                newList.put(item, v);
            }
            // Views for items the adapter no longer returns are dropped from the map here.
            itemList = newList;

            int childCount = getChildCount();
            // Each new view was inserted at index i, so stale children have been pushed past count
            // and are trimmed here.
            if (childCount > count)
                removeViews(count, childCount - count);
        }
    };

    /**
     * Setting null detaches the observer but leaves the current children in place.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);

        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            // Builds the children immediately rather than waiting for the adapter's first change
            // notice.
            dataObserver.onChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default measure is used only to fix this view's width; the height is replaced below.
        int specH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMeasureSpec, specH);

        // A large AT_MOST bound lets wrap_content rows take their natural height.
        specH = MeasureSpec.makeMeasureSpec(0x00FFFFFF, MeasureSpec.AT_MOST);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Border allowance: 1dp top and 1dp bottom for the solid style, plus an extra 1dp at the
        // bottom for the 3D highlight.
        int heightBase = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderStyle == BORDER_STYLE_3D ? 3 : 2, dm));

        int childCount = getChildCount();
        // At a density of 2, solid style with three 88px rows gives 4 + 2*2 + 264 = 272; the 3D
        // style gives 6 + 4*2 + 264 = 278. With no children the divider term subtracts one
        // divider.
        int height = heightBase + dividerHeight * (childCount - 1);

        for (int i=0; i<childCount; ++i) {
            View v = getChildAt(i);
            LayoutParams lp = v.getLayoutParams();
            if (lp.height >= 0) {
                height += lp.height;
                v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
            else {
                v.measure(widthMeasureSpec, specH);
                height += v.getMeasuredHeight();
            }
        }

        // Rows with a fixed layout height are counted at that height even when their measured
        // height differs.
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int _1dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        int _2dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        int w = r - l - _2dp;
        int top = _1dp;

        int c = getChildCount();
        for (int i=0; i<c; ++i) {
            if (i > 0)
                top += dividerHeight;

            View v = getChildAt(i);
            LayoutParams lp = v.getLayoutParams();
            int height;
            if (lp.height >= 0)
                height = lp.height;
            else
                height = v.getMeasuredHeight();

            v.layout(_1dp, top, _1dp + w, top + height);
            top += height;
        }
    }

    /**
     * Clears the four corners of the current layer outside a rounded curve. The mask is a square
     * holding an opaque rounded rect; each r by r quadrant is drawn with DST_IN at the matching
     * corner, inset by _1dp. DST_IN keeps existing pixels only where the mask is opaque, and
     * pixels outside the four quadrants are untouched. diffHeight lifts the bottom corners to
     * match a layer that ends above the view's bottom.
     */
    private void maskRoundRect(Canvas canvas, int _1dp, int diffHeight) {
        Bitmap mask = getMaskBuffer();
        Paint p = getPaintXfer();
        // With a 20px radius and _1dp of 2, r is 18 and the mask is 36px square, so each quadrant
        // is 18 by 18.
        int r = Math.round(radius) - _1dp;
        int h = getHeight() - diffHeight;

        rect.left = 0;      rect.top = 0;
        rect.right = r;     rect.bottom = r;
        rect2.left = _1dp;            rect2.top = _1dp;
        rect2.right = r+_1dp;        rect2.bottom = r+_1dp;
        // Top-left: source (0,0,18,18) goes to (2,2,20,20) in that example.
        canvas.drawBitmap(mask, rect, rect2, p);

        // Top-right keeps the top and bottom set above and changes only the horizontal edges.
        rect.left = r;          rect.right = mask.getWidth();
        rect2.left = getWidth()-r-_1dp; rect2.right = getWidth()-_1dp;
        canvas.drawBitmap(mask, rect, rect2, p);

        rect.left = 0;              rect.top = r;
        rect.right = r;             rect.bottom = mask.getHeight();
        // Bottom-left uses the lower half of the mask, placed against h, the layer's lower edge.
        rect2.left = _1dp;               rect2.top = h-r-_1dp;
        rect2.right = _1dp+r;          rect2.bottom = h-_1dp;
        canvas.drawBitmap(mask, rect, rect2, p);

        // Bottom-right again changes only the horizontal edges and reuses the vertical ones just
        // set.
        rect.left = r;          rect.right = mask.getWidth();
        rect2.left = getWidth()-r-_1dp; rect2.right = getWidth()-_1dp;
        canvas.drawBitmap(mask, rect, rect2, p);
    }

    @SuppressLint("NewApi")
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (borderStyle == BORDER_STYLE_3D) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int _1dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
            int _2dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
            Paint p = getPaintBorder3D();

            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Clipping to the bottom radius-high strip leaves only the lower curve of the stroke
            // below visible.
            canvas.clipRect(0f, height-radius, width, height);
            {
                rectF.left = 0;
                // The rect is placed so its top lies above the clip and only its bottom edge and
                // corners show, giving a light 3D highlight along the lower edge.
                rectF.top = height-(radius+1f)*2f;
                rectF.right = width;
                rectF.bottom = height;

                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(0);
                p.setColor(0xCBFFFFFF);
                canvas.drawRoundRect(rectF, radius, radius + _2dp, p);
            }
            canvas.restore();

            rectF.left = 0;
            rectF.top = 0;
            rectF.right = width;
            rectF.bottom = height-_1dp;

            // A translucent dark fill that stops 1dp short of the bottom, so the highlight drawn
            // above still shows beneath it.
            p.setColor(0x2E000000);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rectF, radius, radius, p);

            rectF.left = _1dp;
            rectF.top = _1dp;
            rectF.right = getWidth() - _1dp;
            rectF.bottom = getHeight() - _1dp*2;

            // The layer spans the inner area, 1dp in from the top and sides and 2dp up from the
            // bottom, so drawBackground, the children and the mask all land inside the border.
            int saveCount = canvas.saveLayer(rectF, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            {
                drawBackground(canvas);
                drawInSquare(canvas);

                canvas.save(Canvas.CLIP_SAVE_FLAG);
                // Only the top strip is kept, so this 1dp stroke forms a faint inner shadow under
                // the top edge.
                canvas.clipRect(_1dp, _1dp, width-_1dp, radius);
                {
                    rectF.left = 0;
                    rectF.top = _1dp;
                    rectF.right = width;
                    rectF.bottom = height;

                    p.setColor(0x13000000);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(_1dp);
                    canvas.drawRoundRect(rectF, radius, radius, p);
                }
                canvas.restore();

                // Passing _1dp as diffHeight lines the bottom corners up with the layer's lower
                // edge at height minus 2dp.
                maskRoundRect(canvas, _1dp, _1dp);
            }
            canvas.restoreToCount(saveCount);
        }
        else {
            // Solid style: a grey rounded fill over the whole view, of which only the 1dp ring
            // outside the layer stays visible.
            rectF.left = 0;
            rectF.top = 0;
            rectF.right = width;
            rectF.bottom = height;
            canvas.drawRoundRect(rectF, radius, radius, getPaintBorderFill());

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int _1dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));

            rectF.left = _1dp;
            rectF.top = _1dp;
            rectF.right = getWidth() - _1dp;
            rectF.bottom = getHeight() - _1dp;

            // The layer is inset 1dp on every side, so the grey fill shows as a 1dp border.
            int saveCount = canvas.saveLayer(rectF, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            {
                drawBackground(canvas);
                drawInSquare(canvas);

                // The mask must come after the background and children, since DST_IN only clears
                // pixels that are already in the layer.
                maskRoundRect(canvas, _1dp, 0);
            }
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Draws the children through the normal ViewGroup path, then the dividers over the gaps that
     * onLayout left between rows.
     */
    private void drawInSquare(Canvas canvas) {
        super.dispatchDraw(canvas);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int _1dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));

        int right = getWidth()-_1dp;

        int c = getChildCount()-1;
        // One divider under each row except the last, dividerHeight tall, from 1dp in on the left
        // to 1dp in on the right.
        for (int i=0; i<c; ++i) {
            int y = getChildAt(i).getBottom();
            divider.setBounds(_1dp, y, right, y + dividerHeight);
            divider.draw(canvas);
        }
    }

    /**
     * Colour and style are set at each use in dispatchDraw, so only antialiasing is fixed here.
     */
    private Paint getPaintBorder3D() {
        Paint paint = paintBorder == null ? null : paintBorder.get();
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paintBorder = new SoftReference<Paint>(paint);
        }
        return paint;
    }

    private Paint getPaintBorderFill() {
        Paint paint = paintBorder == null ? null : paintBorder.get();
        if (paint == null) {
            paint = new Paint();
            // Solid style uses a fixed grey.
            paint.setColor(0xFFABABAB);
            paint.setAntiAlias(true);
            paintBorder = new SoftReference<Paint>(paint);
        }
        return paint;
    }

    /**
     * SRC replaces the layer pixels outright, alpha included, instead of blending over what lies
     * beneath.
     */
    private void drawBackground(Canvas cv) {
        if (background == null) {
            if (bkColor >= 0)
                cv.drawColor((int)bkColor, PorterDuff.Mode.SRC);
        }
        else {
            background.setBounds(0, 0, cv.getWidth(), cv.getHeight());
            background.draw(cv);
        }
    }

    private Paint getPaintXfer() {
        Paint paint = paintXfer == null ? null : paintXfer.get();
        if (paint == null) {
            paint = new Paint();
            // DST_IN keeps the destination only where the drawn mask has alpha, so the mask's
            // transparent corners erase those layer pixels.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            paintXfer = new SoftReference<Paint>(paint);
        }
        return paint;
    }

    /**
     * Builds the corner mask lazily: a square, twice (radius minus 1dp) wide, holding an
     * antialiased rounded rect whose edge is the curve the corners are cut to. It is rebuilt only
     * after the soft reference is cleared.
     */
    private Bitmap getMaskBuffer() {
        Bitmap bitmap = bufferMask == null ? null : bufferMask.get();
        if (bitmap == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int _1dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
            int width = Math.round((radius-_1dp)*2);
            // Only the mask's alpha matters under DST_IN, so a 4444 bitmap is enough.
            bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
            bufferMask = new SoftReference<Bitmap>(bitmap);

            rectF.left = 0;
            rectF.top = 0;
            rectF.right = width;
            rectF.bottom = width;

            Canvas cv = getBufferCanvas(bitmap);
            // The mask paint is opaque, so everything inside the curve is kept fully.
            cv.drawRoundRect(rectF, radius-_1dp, radius-_1dp, getPaintMask());
        }
        return bitmap;
    }

    /**
     * Reuses one cached Canvas and retargets it to the given bitmap.
     */
    private static Canvas getBufferCanvas(Bitmap bitmap) {
        Canvas cv = cvBuffer.get();
        if (cv == null) {
            cv = new Canvas();
            cvBuffer = new SoftReference<Canvas>(cv);
        }
        cv.setBitmap(bitmap);
        return cv;
    }

    private Paint getPaintMask() {
        Paint paint = paintMask == null ? null : paintMask.get();
        if (paint == null) {
            paint = new Paint();
            // The alpha byte 0xFF is what matters; the grey colour itself plays no part under
            // DST_IN.
            paint.setColor(0xFF808080);
            paint.setAntiAlias(true);
            paintMask = new SoftReference<Paint>(paint);
        }
        return paint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false makes the view ignore the whole gesture while paused.
        if (paused)
            return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // No saved down event means the gesture was handed off or never started here, so
                // the default handling gets it.
                if (touchDown == null)
                    return super.onTouchEvent(ev);

                handler.removeCallbacks(pressor);
                if (pressed != null) {
                    itemClicked();
                    startFading();
                }
                else {
                    // A tap released before the delay runs the press at once, so it still shows
                    // the bar and reports the click.
                    pressor.run();
                    if (pressed != null) {
                        itemClicked();
                        startFading();
                    }
                }
                touchDown = null;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (touchDown != null) {
                    float diffX = ev.getX()-touchDown.getX();
                    float diffY = ev.getY()-touchDown.getY();
                    float dist = FloatMath.sqrt(diffX*diffX + diffY*diffY);

                    // Straight-line distance from the down point; at a slop of 16, a move of (10,
                    // 12) gives about 15.6 and is still treated as a tap.
                    if (dist > touchSlop) {
                        handler.removeCallbacks(pressor);
                        unpress();
                        // Replays the saved down event first, so the default handling sees a whole
                        // gesture before the move.
                        super.onTouchEvent(touchDown);
                        touchDown = null;
                        return super.onTouchEvent(ev);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                if (pressed != null)
                    unpress();

                int index = getIndexFromTouch(ev.getY());
                // Returning false on a disabled row declines the gesture; a touch on a divider or
                // border (index -1) is still tracked but never presses a row.
                if (index >= 0 && !adapter.isEnabled(index))
                    return false;

                // A copy is kept because the system may reuse ev after this call; pressor reads
                // its y coordinate later.
                touchDown = MotionEvent.obtain(ev);
                handler.removeCallbacks(pressor);
                // Delays the visual press by the platform pressed-state duration.
                handler.postDelayed(pressor, ViewConfiguration.getPressedStateDuration());
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Cleared before unpress so a later ACTION_UP with no down event goes to the
                // default handling.
                touchDown = null;

                handler.removeCallbacks(pressor);
                unpress();
                return super.onTouchEvent(ev);
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Undoes press and any colour transition, and also serves as the fade's end callback.
     */
    private void unpress() {
        if (pressed != null) {
            ViewUtils.setDrawingCacheEnabled(pressed, true);
            pressed.setPressed(false);
            pressed.setBackgroundDrawable(pressedBackground);
            bar.stopFading();
            // The bar callback is cleared before pressed becomes null, so an invalidation that
            // arrives late cannot reach a null view.
            bar.setCallback(null);
            transitionView(pressed, TRANSITION_RESTORE);
            pressed = null;
        }
    }

    /**
     * Returns the child whose vertical span holds y, with the top edge inclusive and the bottom
     * exclusive. Dividers and borders fall between spans and give -1.
     */
    private int getIndexFromTouch(float y) {
        int c = getChildCount();
        for (int i=0; i<c; ++i) {
            View v = getChildAt(i);

            if (y >= v.getTop() && y < v.getBottom())
                return i;
        }

        return -1;
    }

    /**
     * Children sit in adapter order, so the child index is used as the adapter position for the id
     * lookup.
     */
    private void itemClicked() {
        if (onItemClickListener != null) {
            int position = getPressedPosition();
            if (position >= 0) {
                long id = adapter.getItemId(position);
                onItemClickListener.onItemClick(this, pressed, position, id);
            }
        }
    }

    /**
     * Requires pressed to be non-null; returns -1 if it is no longer a child, for example after a
     * rebuild.
     */
    private int getPressedPosition() {
        int c = getChildCount();
        for (int i=0; i<c; ++i) {
            if (pressed.equals(getChildAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Posted on ACTION_DOWN and removed before touchDown is cleared on every path, so touchDown is
     * set whenever this runs.
     */
    private Runnable pressor = new Runnable() {
        @Override
        public void run() {
            int index = getIndexFromTouch(touchDown.getY());
            if (index >= 0) {
                View v = getChildAt(index);
                press(v);
            }
        }
    };

    /**
     * Fades the selector bar out over ANIMATION_DURATION and animates the text and images back to
     * normal; unpress runs when the fade ends.
     */
    private void startFading() {
        if (!paused) {
            bar.setCallback(new Drawable.Callback() {
                @Override public void unscheduleDrawable(Drawable who, Runnable what) { }
                @Override public void scheduleDrawable(Drawable who, Runnable what, long when) { }

                @Override
                public void invalidateDrawable(Drawable who) {
                    // Each fade frame invalidates the pressed row, whose background is the bar.
                    pressed.invalidate();
                }
            });
            bar.fadeOut(ANIMATION_DURATION, new OnAnimationFinishedListener() {
                public void onAnimationFinished() {
                    unpress();
                }
            });
            transitionView(pressed, TRANSITION_START_ANIMATION);

            pressed.invalidate();
        }
    }

    @SuppressWarnings("deprecation")
    private void transitionView(View v, int mode) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            for (int i=0; i<group.getChildCount(); ++i) {
                View view = group.getChildAt(i);
                transitionView(view, mode);
            }
        }
        else if (v instanceof TextView) {
            final TextView tv = (TextView)v;

            switch (mode) {
                // Saves the full colour list and shows the pressed-state colour, or white if the
                // list has no pressed entry.
                case TRANSITION_INVERT: {
                    ColorStateList colors = tv.getTextColors();
                    backup.put(tv, colors);

                    int pressed = colors.getColorForState(new int[]{android.R.attr.state_pressed}, 0xFFFFFFFF);
                    tv.setTextColor(pressed);
                    break;
                }

                // Uses the list saved by an earlier invert, else the current one, animates to its
                // default colour, then reinstates the whole list so later state changes still
                // work.
                case TRANSITION_START_ANIMATION: {
                    ColorStateList colors = (ColorStateList)backup.remove(tv);
                    if (colors == null)
                        colors = tv.getTextColors();

                    int to = colors.getDefaultColor();
                    final ColorStateList colorBackup = colors;

                    // This setTextColor overload takes a duration and an end callback; the
                    // callback puts back the full colour list.
                    tv.setTextColor(to, ANIMATION_DURATION, null, new OnAnimationFinishedListener() {
                        public void onAnimationFinished() {
                            tv.setTextColor(colorBackup);
                        }
                    });
                    break;
                }
                // Ends any running colour animation before putting back the saved list.
                case TRANSITION_RESTORE: {
                    tv.finishColorTransition();
                    ColorStateList source = (ColorStateList)backup.remove(tv);
                    if (source != null)
                        tv.setTextColor(source);
                    break;
                }
            }
        }
        else if (v instanceof ImageView) {
            final ImageView image = (ImageView)v;

            switch (mode) {
                // Only StateListDrawable images can be inverted; the pressed-state child is shown
                // in place of the whole list.
                case TRANSITION_INVERT: {
                    Drawable source = image.getDrawable();
                    if (source instanceof StateListDrawable) {
                        backup.put(image, source);
                        StateListDrawable drawables = (StateListDrawable)source;
                        drawables.setState(new int[] { android.R.attr.state_pressed });
                        Drawable pressed = drawables.getCurrent();

                        image.setImageDrawable(pressed);
                    }
                    break;
                }

                // Re-saves the state list so the delayed restore below, or an earlier RESTORE, can
                // put it back.
                case TRANSITION_START_ANIMATION: {
                    Drawable source = (Drawable)backup.remove(image);
                    if (source == null)
                        source = image.getDrawable();

                    if (source instanceof StateListDrawable) {
                        backup.put(image, source);
                        StateListDrawable drawables = (StateListDrawable)source;
                        drawables.setState(new int[] { android.R.attr.state_pressed });
                        Drawable pressed = drawables.getCurrent();

                        // An empty state array selects the default drawable after reading the
                        // pressed one.
                        drawables.setState(new int[0]);
                        Drawable def = drawables.getCurrent();

                        // Cross-fades from the pressed image to the default one over
                        // ANIMATION_DURATION.
                        final TransitionDrawable td = new TransitionDrawable(new Drawable[] { pressed, def });
                        td.startTransition(ANIMATION_DURATION);
                        image.setImageDrawable(td);

                        // Puts the original state list back after the cross-fade, unless RESTORE
                        // already removed it from backup.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Drawable source = (Drawable)backup.remove(image);
                                if (source != null) {
                                    td.setCallback(null);
                                    image.setImageDrawable(source);
                                }
                            }
                        }, ANIMATION_DURATION);
                    }
                    break;
                }

                // Detaches the temporary drawable's callback before swapping the saved state list
                // back in.
                case TRANSITION_RESTORE: {
                    Drawable source = (Drawable)backup.remove(image);
                    if (source != null) {
                        Drawable d = image.getDrawable();
                        if (d != null)
                            d.setCallback(null);
                        image.setImageDrawable(source);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The drawing cache is turned off so the bar background and its fade are redrawn live, and the
     * original background is kept for unpress.
     */
    private void press(View v) {
        pressed = v;
        ViewUtils.setDrawingCacheEnabled(v, false);
        v.setPressed(true);
        bar.setAlpha(255);
        pressedBackground = v.getBackground();
        v.setBackgroundDrawable(bar);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * @param item Elemento a ser expandido ou contraido
     * @param animation Tipo de animacao. ANIMATION_COLLAPSE ou ANIMATION_EXPAND
     * @param callback Executada ao terminar a animacao
     */
    public void animateItem(Object item, int animation, Runnable callback) {
        // Expanding starts from zero height and alpha and grows to the row's natural height at
        // full opacity. Collapsing shrinks to zero from the row's current state. Items unknown to
        // itemList are ignored, and the callback runs from the animator once the animation ends.
        View v = itemList.get(item);
        if (v != null) {
            float[] start, end;

            if (animation == ANIMATION_EXPAND) {
                int height = v.getHeight();
                // A row that is already collapsed has no height, so it is measured with an open
                // width and a large bounded height to find its natural size.
                if (height == 0) {
                    int specW = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    int specH = MeasureSpec.makeMeasureSpec(0x00FFFFFF, MeasureSpec.AT_MOST);

                    v.measure(specW, specH);
                    height = v.getMeasuredHeight();
                }

                ViewUtils.setHeight(v, 0);
                start = new float[] { 0f, 0f };
                end = new float[] { 255f, height };
            }
            else {
                // Collapsing mid-animation starts from the running animator's current values, so
                // the row doesn't jump. For example, an expand at alpha 128 and 44px collapses
                // from {128, 44}.
                Animator prevAnim = animList.get(v);
                int alpha, height;

                if (prevAnim == null) {
                    alpha = 255;
                    height = v.getHeight();
                }
                else {
                    float[] values = prevAnim.getValues();
                    alpha = Math.round(values[0]);
                    height = Math.round(values[1]);
                }

                start = new float[] { alpha, height };
                end = new float[] { 0, 0 };
            }

            Animator anim = new Animator();
            anim.listener = callback;
            // Values are pairs of alpha (0 to 255) and height in pixels, eased over
            // ANIMATION_DURATION.
            anim.start(start, end, ANIMATION_DURATION, new AccelerateDecelerateInterpolator());

            ViewUtils.setDrawingCacheEnabled(v, false);
            animList.put(v, anim);
            // Only one animator runnable is posted, however many rows are animating.
            if (!animatorQueued) {
                animatorQueued = true;
                handler.post(animator);
            }
        }
    }

    /**
     * On each handler turn, writes every animator's current alpha and height to its view. Finished
     * views get their cache back, are dropped from animList and have their callback run. The
     * runnable reposts itself until none remain.
     */
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            Vector<View> toRemove = null;
            // Iterates over a snapshot so callbacks that change animList don't disturb the loop.
            for (Map.Entry<View, Animator> entry : new HashMap<View, Animator>(animList).entrySet()) {
                View view = entry.getKey();
                Animator anim = entry.getValue();

                if (anim != null) {
                    int[] values = anim.getValuesInt();
                    ViewUtils.setAlpha(view, values[0]);
                    ViewUtils.setHeight(view, values[1]);

                    // The final values are applied just above before the view is retired.
                    if (!anim.isAnimating()) {
                        if (toRemove == null)
                            toRemove = new Vector<View>();

                        ViewUtils.setDrawingCacheEnabled(view, true);
                        toRemove.add(view);

                        if (anim.listener != null) {
                            Runnable listener = (Runnable)anim.listener;
                            listener.run();
                        }
                    }
                }
            }

            if (toRemove != null) {
                for (View v : toRemove)
                    animList.remove(v);
            }

            // Clearing the flag lets the next animateItem post the runnable again.
            if (!animList.isEmpty())
                handler.post(animator);
            else
                animatorQueued = false;
        }
    };

    /**
     * Keeps a held press showing its pressed colours while touches are ignored.
     */
    public void pause() {
        paused = true;
        if (pressed != null)
            transitionView(pressed, TRANSITION_INVERT);
    }

    /**
     * Releases a press that was held while paused, with the usual fade.
     */
    public void resume() {
        paused = false;
        if (pressed != null)
            startFading();
    }

    /**
     * Picks the divider and its height per style: 1dp for solid and 2dp for 3D. Any other value
     * only records the style and keeps the previous divider.
     */
    public void setBorderStyle(int borderStyle) {
        if (this.borderStyle != borderStyle) {
            this.borderStyle = borderStyle;

            DisplayMetrics dm = getResources().getDisplayMetrics();

            switch (borderStyle) {
                case BORDER_STYLE_SOLID:
                    divider = getResources().getDrawable(R.drawable.list_divider);
                    dividerHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
                    break;

                case BORDER_STYLE_3D:
                    divider = getResources().getDrawable(R.drawable.list_divider_3d);
                    dividerHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
                    break;
            }

            // Drops the cached Paint, because the solid and 3D getters share this reference but
            // set it up differently.
            paintBorder = null;

            invalidate();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        background = null;
        bkColor = ((long)color) & 0xFFFFFFFFl;
        invalidate();
    }
}

/*
 * Draws the list inside a rounded rectangle with a gray rim and paints its own background inside
 * that shape instead of leaving it to the superclass. The background is either a drawable or a
 * color held in a long, with -1 meaning none. On hardware canvases the rim is a filled rounded
 * rectangle under a layer that is inset by one pixel and trimmed at each corner by a DST_IN blend
 * with a cached mask. On software canvases a clip path does the rounding and a stroked outline
 * follows. Paints, path, mask and the shared canvas sit behind soft references and are rebuilt
 * whenever the collector clears them.
 */
package iOS.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import iOS.util.Reflection;

import java.lang.ref.SoftReference;

/**
 * List view with rounded corners and a gray border. On hardware accelerated canvases the corners
 * are cut out with a bitmap mask instead of a clip path.
 */
public class RoundedFixedListView extends FixedListView {
	
	/**
	 * Corner radius of 10 dp, shared by every instance and recomputed by each init, e.g. 20 px at
	 * density 2.
	 */
	private static float radius;
	/**
	 * Scratch canvas for drawing masks and the mask paint, both shared across instances.
	 */
	private static SoftReference<Canvas> cvBuffer = new SoftReference<Canvas>(null);
	private static SoftReference<Paint> paintMask;
	
	/**
	 * Shared scratch source and destination rectangles for the corner blits.
	 */
	private static Rect rect = new Rect();
	private static Rect rect2 = new Rect();
	
	private SoftReference<Bitmap> bufferMask;
	private SoftReference<Paint> paintXfer;
	private SoftReference<Paint> paintBorder;
	private SoftReference<Path> pathBorder;
	private RectF rectBoundsF = new RectF();
	
	/**
	 * Unsigned ARGB color, or -1 for none. The long keeps opaque white, which is -1 as an int,
	 * distinct from none. It is ignored while background is non-null.
	 */
	private long bkColor = -1L;
	private Drawable background;

	public RoundedFixedListView(Context context) {
		super(context);
		init(null);
	}

	public RoundedFixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RoundedFixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		// The superclass background is removed so only drawBackground paints one; white is the
		// default until the attribute says otherwise.
		super.setBackgroundDrawable(null);
		background = null;
		bkColor = 0xFFFFFFFFL;
		// An android:background attribute, if present, goes through the override below.
		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.background });
		if (a.hasValue(0))
			setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		setOverScrollMode(OVER_SCROLL_NEVER);
    }
	
	@SuppressLint("NewApi")
	public void setBackgroundDrawable(Drawable background) {
		// Color drawables become bkColor where possible: on Honeycomb and later through their
		// color, earlier by reading it from the drawable's state by reflection, keeping the
		// drawable itself if that fails. Any other drawable, or null, replaces the color, so null
		// leaves no background.
		if (background instanceof ColorDrawable) {
			ColorDrawable cd = (ColorDrawable) background;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setBackgroundColor(cd.getColor());
			} else {
				try {
					// The int is masked to its unsigned value, e.g. 0xFF000000 becomes 4278190080.
					bkColor = (Integer) Reflection.get(Reflection.get(cd, "mState"), "mUseColor") & 0xFFFFFFFFL;
					this.background = null;
				} catch (Throwable e) {
					this.background = cd;
				}
			}
		} else {
			this.background = background;
			bkColor = -1L;
		}
		invalidate();
	}
	
	public void setBackgroundColor(int color) {
		background = null;
		bkColor = ((long) color) & 0xFFFFFFFFL;
		super.setBackgroundColor(color);
	}
	
	/**
	 * Returns a new ColorDrawable when only a color is stored, so changes to it do not reach this
	 * view.
	 */
	public Drawable getBackground() {
		return background == null ? (bkColor < 0 ? null : new ColorDrawable((int) bkColor)) : background;
	}
	
	private void drawBackground(Canvas cv) {
		if (background == null) {
			if (bkColor >= 0) {
				// SRC replaces the pixels, including alpha, instead of blending over what lies
				// beneath.
				cv.drawColor((int) bkColor, PorterDuff.Mode.SRC);
			}
		} else {
			background.setBounds(0, 0, cv.getWidth(), cv.getHeight());
			background.draw(cv);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		// The rounded rectangle is first filled in the border gray, and the layer is clipped one
		// pixel inside, so that gray shows only as the rim.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated()) {
			rectBoundsF.left = 0;
			rectBoundsF.top = 0;
			rectBoundsF.right = width;
			rectBoundsF.bottom = height;
			canvas.drawRoundRect(rectBoundsF, radius, radius, getPaintBorder(false));
			
			// Content drawn into the layer can then be cut by the corner masks without touching
			// the rim below.
			int saveCount = canvas.saveLayer(null, null,
					Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.clipRect(1, 1, getWidth() - 1, getHeight() - 1);
			drawBackground(canvas);
			super.dispatchDraw(canvas);
			
			// The mask is split into quadrants at r - 1, and each quadrant is DST_IN-blended into
			// one corner, so layer pixels survive only where the mask is opaque. E.g. radius 20
			// gives a 38-pixel mask whose top-left quadrant, 0 to 19, lands on 1 to 20.
			Bitmap mask = getMaskBuffer();
			Paint p = getPaintXfer();
			int r = Math.round(radius);
			
			rect.left = 0;
			rect.top = 0;
			rect.right = r - 1;
			rect.bottom = r - 1;
			rect2.left = 1;
			rect2.top = 1;
			rect2.right = r;
			rect2.bottom = r;
			canvas.drawBitmap(mask, rect, rect2, p);
			
			// The top-right corner reuses the top rows from the previous blit and takes the right
			// half of the mask.
			rect.left = r - 1;
			rect.right = mask.getWidth();
			rect2.left = getWidth() - r;
			rect2.right = getWidth() - 1;
			canvas.drawBitmap(mask, rect, rect2, p);
			
			// Bottom-left: the lower half of the mask goes to the last r pixels above the bottom
			// rim.
			rect.left = 0;
			rect.top = r - 1;
			rect.right = r - 1;
			rect.bottom = mask.getHeight();
			rect2.left = 1;
			rect2.top = getHeight() - r;
			rect2.right = r;
			rect2.bottom = getHeight() - 1;
			canvas.drawBitmap(mask, rect, rect2, p);
			
			// Bottom-right keeps the bottom rows and takes the right half again.
			rect.left = r - 1;
			rect.right = mask.getWidth();
			rect2.left = getWidth() - r;
			rect2.right = getWidth() - 1;
			canvas.drawBitmap(mask, rect, rect2, p);
			
			canvas.restoreToCount(saveCount);
		} else {
			// On software canvases the clip path rounds the content, and the outline is stroked
			// afterward, outside the clip, over the cut edge.
			int saveCount = canvas.save();
			canvas.clipPath(getPathBorder());
			drawBackground(canvas);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(saveCount);
			
			Paint p = getPaintBorder(true);
			rectBoundsF.top = 0;
			rectBoundsF.left = 0;
			rectBoundsF.right = width;
			rectBoundsF.bottom = height;
			canvas.drawRoundRect(rectBoundsF, radius, radius, p);
		}
	}
	
	/**
	 * Builds the mask once per instance as a square of 2 × (radius - 1), rounded with radius - 1
	 * to match the area inside the rim. Only alpha counts for DST_IN, so gray in ARGB_4444 is
	 * enough, and the mask does not depend on view size.
	 */
	private Bitmap getMaskBuffer() {
		Bitmap bitmap = bufferMask == null ? null : bufferMask.get();
		if (bitmap == null) {
			int width = Math.round(2 * (radius - 1));
			bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
			bufferMask = new SoftReference<Bitmap>(bitmap);
			rectBoundsF.left = 0;
			rectBoundsF.top = 0;
			rectBoundsF.right = width;
			rectBoundsF.bottom = width;
			Canvas cv = getBufferCanvas(bitmap);
			cv.drawRoundRect(rectBoundsF, radius - 1, radius - 1, getPaintMask());
		}
		return bitmap;
	}
	
	/**
	 * Points the shared canvas at the given bitmap on every call.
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
			paint.setColor(0xFF808080);
			paint.setAntiAlias(true);
			paintMask = new SoftReference<Paint>(paint);
		}
		return paint;
	}
	
	private Paint getPaintXfer() {
		Paint paint = paintXfer == null ? null : paintXfer.get();
		if (paint == null) {
			paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			paintXfer = new SoftReference<Paint>(paint);
		}
		return paint;
	}
	
	/**
	 * Caches a single paint, so asking for the other style rebuilds it; the stroke is 1.3 dp wide.
	 */
	private Paint getPaintBorder(boolean stroke) {
		Paint paint = paintBorder == null ? null : paintBorder.get();
		if (paint == null || (paint.getStyle() == Paint.Style.STROKE) != stroke) {
			paint = new Paint();
			paint.setColor(0xFFABABAB);
			paint.setAntiAlias(true);
			if (stroke) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, dm);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);
			}
			paintBorder = new SoftReference<Paint>(paint);
		}
		return paint;
	}
	
	/**
	 * Built from the size at first use; onSizeChanged clears it so the next draw rebuilds it at
	 * the new size.
	 */
	private Path getPathBorder() {
		Path path = pathBorder == null ? null : pathBorder.get();
		if (path == null) {
			path = new Path();
			rectBoundsF.top = 0;
			rectBoundsF.left = 0;
			rectBoundsF.right = getWidth();
			rectBoundsF.bottom = getHeight();
			path.addRoundRect(rectBoundsF, radius, radius, Path.Direction.CW);
			pathBorder = new SoftReference<Path>(path);
		}
		return path;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		pathBorder = null;
	}
	
}

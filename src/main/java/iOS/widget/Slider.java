/*
 * A horizontal slider view that draws a track of blue and white fills with end caps and a
 * draggable handle, and maps the handle's pixel position to an integer value between a minimum and
 * a maximum. A touch starts in onTouchEvent, which hit-tests a wide area around the handle and
 * feeds events to a GestureDetector. Its listener sets the pressed flag on a show-press or a
 * mostly horizontal scroll, and only then do move events change the position and the value.
 * Bitmaps, fill drawables and pixel sizes are static, so all instances share them. onSizeChanged
 * recomputes the vertical margin and the handle position from the current value.
 */
package iOS.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import iOS.util.BitmapLoader;

import java.lang.ref.SoftReference;

import net.norteza.iOS.R;

public class Slider extends View implements TouchOccupier {
	
	/**
	 * Shared by all sliders and created by the first instance that runs init.
	 */
	private static BitmapLoader bitmapLoader;
	private static SoftReference<Drawable> blueFill;
	private static SoftReference<Drawable> whiteFill;
	
	/**
	 * -1 means not yet computed; init tests only sliderTop because all four sizes are set
	 * together.
	 */
	private static int handleWidth = -1;
	private static int handleHeight = -1;
	private static int sliderTop = -1;
	private static int capWidth = -1;
	
	private DisplayMetrics displayMetrics;
	private GestureDetector gestureDetector;
	
	private int minValue = 0;
	private int maxValue = 100;
	private int value = 50;
	/**
	 * Left edge of the handle in pixels, kept between 0 and getMaxPosition().
	 */
	private int position;
	
	private int alpha = 0xFF;
	private boolean showPressedHandle;
	
	private boolean pressed;
	
	private int marginTop = 0;
	private int gravity;
	
	/**
	 * Handle position captured when a down lands on the handle, otherwise -1; onScroll only starts
	 * a drag while it is non-negative.
	 */
	private int touchPosition = -1;
	private float touchX;
	
	private OnTouchUpListener onTouchUp;
	private OnValueChangeListener onValueChange;
	
	public Slider(Context context) {
		super(context);
		init(null);
	}
	
	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public Slider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attr) {
		if (bitmapLoader == null)
			bitmapLoader = new BitmapLoader(getContext());
		displayMetrics = getResources().getDisplayMetrics();
		if (sliderTop < 0) {
			// At density 2, 23dp gives a 46 px handle, 7dp a 14 px track top and 5dp a 10 px cap.
			handleWidth = handleHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, displayMetrics));
			sliderTop = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, displayMetrics));
			capWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics));
		}
		
		gestureDetector = new GestureDetector(onGestureDetected);
		
		gravity = attr == null ? Gravity.CENTER_VERTICAL : attr.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", Gravity.CENTER_VERTICAL);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is at least one handle; height is the handle height unless the parent imposes a
		// larger exact height.
		int width = Math.max(handleWidth, MeasureSpec.getSize(widthMeasureSpec));
		int height = handleHeight;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = Math.max(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int restore = -1;
		// Below full opacity everything is drawn into an offscreen layer so that track and handle
		// fade together; otherwise a save is needed only to undo the translation.
		if (alpha != 255)
			restore = canvas.saveLayerAlpha(null, alpha, Canvas.MATRIX_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		else if (marginTop > 0)
			restore = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		
		canvas.translate(0, marginTop);
		
		Bitmap handle = bitmapLoader.getBitmap(showPressedHandle ? R.drawable.slider_handle_down : R.drawable.slider_handle);
		Bitmap blueCap = bitmapLoader.getBitmap(R.drawable.slider_blue_cap);
		Bitmap whiteCap = bitmapLoader.getBitmap(R.drawable.slider_white_cap);
		Drawable blueFill = getBlueFill();
		Drawable whiteFill = getWhiteFill();
		
		final int handleWMid = handle.getWidth() / 2;
		// Blue ends and white begins at the handle's centre: a 46 px handle gives handleWMid 23,
		// so position 100 puts the divider at 123.
		final int divider = handleWMid + position;
		final int capLeft = handleWMid - capWidth;
		canvas.drawBitmap(blueCap, capLeft, sliderTop, null);

		final int sliderBottom = sliderTop + blueCap.getHeight();
		// The track ends half a handle from the right edge, where the white cap starts.
		final int maxPosition = getWidth() - handleWMid;
		blueFill.setBounds(handleWMid, sliderTop, divider, sliderBottom);
		blueFill.draw(canvas);
		whiteFill.setBounds(divider, sliderTop, maxPosition, sliderBottom);
		whiteFill.draw(canvas);
		
		canvas.drawBitmap(whiteCap, maxPosition, sliderTop, null);
		
		// Drawn last so that the handle covers the track.
		canvas.drawBitmap(handle, position, 0, null);
		
		if (restore >= 0)
			canvas.restoreToCount(restore);
	}
	
	private Drawable getBlueFill() {
		// The soft reference lets the drawable be reclaimed under memory pressure, in which case
		// it is loaded again.
		Drawable d = blueFill == null ? null : blueFill.get();
		if (d == null) {
			d = getResources().getDrawable(R.drawable.slider_blue_fill);
			blueFill = new SoftReference<Drawable>(d);
		}
		return d;
	}
	
	private Drawable getWhiteFill() {
		Drawable d = whiteFill == null ? null : whiteFill.get();
		if (d == null) {
			d = getResources().getDrawable(R.drawable.slider_white_fill);
			whiteFill = new SoftReference<Drawable>(d);
		}
		return d;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			touchX = event.getX();
			float touchY = event.getY();
			// Hit box spans two handle widths either side of position, from 1.5 widths above
			// marginTop to 2.5 below it; with a 46 px handle at position 100, x must fall in [8,
			// 192).
			int left = position - handleWidth * 2;
			int right = position + handleWidth * 2;
			int top = marginTop - handleWidth * 3 / 2;
			int bottom = marginTop + handleWidth * 5 / 2;
			handled = touchX >= left && touchX < right && touchY >= top && touchY < bottom;
			if (!handled)
				break;
			// Events reach the detector only after a hit, so onShowPress and onScroll follow only
			// touches on the handle.
			gestureDetector.onTouchEvent(event);
			touchPosition = position;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			gestureDetector.onTouchEvent(event);
			// Moves are ignored until the detector has marked the slider pressed.
			if (!pressed) {
				handled = false;
				break;
			}
			float touchY = event.getY();
			// The pressed look holds only while the finger stays near the track vertically;
			// dragging goes on either way.
			showPressedHandle = touchY >= marginTop - handleWidth && touchY < marginTop + handleWidth * 2;
			// Keeps the finger's offset from the handle at the down: down at x 120 with the handle
			// at 100, then a move to 150, gives 130.
			int position = (int)(event.getX() - (touchX - touchPosition));
			position = Math.max(position, 0);
			position = Math.min(position, getWidth() - handleWidth);
			if (position != this.position) {
				int oldValue = this.value;
				this.position = position;
				// Maps the position to the range: maxPosition 200 and position 50 give 0.25, so 25
				// for the range 0..100.
				float percentage = (float)this.position / getMaxPosition();
				value = Math.round(percentage * (maxValue - minValue) + minValue);
				invalidate();
				// Fires only when the rounded value changes, not on every pixel.
				if (onValueChange != null && value != oldValue)
					onValueChange.onValueChange(this, oldValue, value);
			} else
				handled = false;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			gestureDetector.onTouchEvent(event);
			touchPosition = -1;
			// The touch-up listener runs only after a press or drag, not after a touch that missed
			// the handle.
			if (pressed) {
				pressed = false;
				showPressedHandle = false;
				invalidate();
				if (onTouchUp != null)
					onTouchUp.onTouchUp(this, value);
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	private int getMaxPosition() {
		// Clamped at 0 for views narrower than one handle.
		return Math.max(getWidth() - handleWidth, 0);
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		if (this.value != value) {
			// Clamps into the current range before the handle position is recomputed.
			this.value = Math.max(Math.min(value, maxValue), minValue);
			adjustPosition(this.value);
		}
	}
	
	private void adjustPosition(int value) {
		// Inverse of the mapping in onTouchEvent, truncated: value 25 in 0..100 with maxPosition
		// 200 gives position 50.
		float percent = (float)(value - minValue) / (maxValue - minValue);
		position = (int) (getMaxPosition() * percent);
		invalidate();
	}
	
	public void setMaxValue(int maxValue) {
		if (this.maxValue != maxValue) {
			int value = getValue();
			this.maxValue = maxValue;
			setValue(Math.min(value, maxValue));
			// Called again because setValue does nothing when the value is unchanged, yet the new
			// range still moves the handle.
			adjustPosition(this.value);
		}
	}
	
	public void setMinValue(int minValue) {
		if (this.minValue != minValue) {
			int value = getValue();
			this.minValue = minValue;
			setValue(Math.max(value, minValue));
			// Repeated for the same reason as in setMaxValue.
			adjustPosition(this.value);
		}
	}
	
	public static interface OnValueChangeListener {
		public void onValueChange(Slider slider, int oldValue, int newValue);
	}
	
	public static interface OnTouchUpListener {
		public void onTouchUp(Slider slider, int value);
	}
	
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		onValueChange = listener;
	}
	
	public void setOnTouchUpListener(OnTouchUpListener listener) {
		onTouchUp = listener;
	}
	
	/**
	 * Opacity from 0 to 255, applied to the whole slider in onDraw.
	 */
	public void setSliderAlpha(int alpha) {
		if (this.alpha == alpha) return;
		this.alpha = alpha;
		invalidate();
	}

	private GestureDetector.OnGestureListener onGestureDetected = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			pressed = true;
			showPressedHandle = true;
			invalidate();
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A drag begins once, when not yet pressed, the down hit the handle, and horizontal
			// movement is at least four times vertical: distances 8 and 2 start it, 8 and 3 do
			// not.
			boolean dragging = !pressed
					&& touchPosition >= 0
					&& Math.abs(distanceX) >= Math.abs(distanceY) * 4; 
			if (dragging)
				pressed = true;
			return dragging;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};

	@Override
	public boolean touchOccupied() {
		// True while a press or drag is in progress.
		return pressed;
	}
	
	private void setMarginTopFromGravity(int height) {
		switch (gravity) {
		case Gravity.TOP:
			marginTop = getPaddingTop();
			break;
		case Gravity.BOTTOM:
			// Bottom gravity honours bottom padding, but centring ignores padding: height 100 with
			// a 46 px handle gives marginTop 27.
			marginTop = height - handleHeight - getPaddingBottom();
			break;
		default:
			marginTop = (height - handleHeight) / 2;
			break;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setMarginTopFromGravity(h);
		adjustPosition(value);
	}
	
	public void setGravity(int gravity) {
		if (this.gravity == gravity)
			return;
		this.gravity = gravity;
		// Uses the current height, which stays 0 until the view has been laid out.
		setMarginTopFromGravity(getHeight());
	}
}

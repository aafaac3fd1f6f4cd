/*
 * Adds a custom row highlight to the platform list view by handling touches before the superclass
 * does. A row is pressed after the pressed-state delay or on a quick tap, and the gesture is
 * handed to the platform scroller once the finger moves beyond the touch slop. A pressed row gets
 * the selector bar as its background, and its text and image children switch to their pressed
 * look. On release the click goes to the caller's listener and the bar fades out, after which the
 * row is restored. Original child colors and drawables wait in the backup map between these steps,
 * and overscroll is unlimited while dragging but reined in during the fling that follows.
 */
package iOS.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import iOS.animation.OnAnimationFinishedListener;
import iOS.graphics.drawable.AlphaTransitionDrawable;
import iOS.graphics.drawable.EmptyDrawable;
import iOS.util.Reflection;

import java.util.HashMap;

import net.norteza.iOS.R;

public class ListView extends android.widget.ListView {

    /**
     * Runs the delayed press and the deferred image restores on the thread that creates the view.
     */
    private Handler handler = new Handler();

    /**
     * Modes for transitionView: INVERT switches a row's children to their pressed look,
     * START_ANIMATION fades them back, and RESTORE puts the saved originals back at once.
     */
    private static final int TRANSITION_INVERT = 1;
    private static final int TRANSITION_START_ANIMATION = 2;
    private static final int TRANSITION_RESTORE = 3;
    private static final int ANIMATION_DURATION = 200;
    /**
     * States for overScrollBy: NONE at rest, TOUCHING while a finger drags, FLING once a fling
     * follows a drag, and FLING_FREE for a fling that began without one; FLING_FREE has no case of
     * its own, so such flings keep the superclass limit.
     */
    private static final int OVERSCROLL_STATE_NONE = 0;
    private static final int OVERSCROLL_STATE_TOUCHING = 1;
    private static final int OVERSCROLL_STATE_FLING = 2;
    private static final int OVERSCROLL_STATE_FLING_FREE = 3;
    
    /**
     * Copy of the down event of a gesture this view still owns; null once the gesture is handed to
     * the superclass or has ended.
     */
    private MotionEvent touchDown;
    private int touchSlop;
    /**
     * Row currently showing the bar, and the background it had before, which unpress puts back.
     */
    private View pressed;
    private Drawable pressedBackground;
    private int overScrollState = OVERSCROLL_STATE_NONE;
    private OnItemClickListener onItemClickListener;
    /**
     * Original text colors and image drawables keyed by child view, held from INVERT until
     * START_ANIMATION or RESTORE takes them out.
     */
    private HashMap<View, Object> backup = new HashMap<View, Object>();
    /**
     * One mutated highlight instance shared by every press.
     */
    private AlphaTransitionDrawable bar;
    private boolean paused = false;

    public ListView(Context context) {
        super(context);
        init();
    }
    
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @SuppressLint("NewApi")
	private void init() {
    	// mutate gives the bar its own state, so changing its alpha does not affect other users of
    	// the resource drawable.
    	Drawable d = getResources().getDrawable(R.drawable.list_selector_bar);
    	bar = new AlphaTransitionDrawable(d.mutate());
        // An empty selector hides the platform highlight; the bar takes its place.
        super.setSelector(new EmptyDrawable());
        setVerticalFadingEdgeEnabled(false);
        setBackgroundColor(Color.WHITE);
        setCacheColorHint(Color.TRANSPARENT);
        setDivider(new ColorDrawable(0xFFABABAB));
        setDividerHeight(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        final ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
        // Only a no-op listener reaches the superclass, because the override below keeps the
        // caller's listener here; clicks reach it through itemClicked.
        super.setOnItemClickListener(onItemClick);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	try {
    		// Sets the superclass field of that name to a third of the height, e.g. 900 px tall
    		// gives 300; if reflection fails the error is swallowed and the old value stays.
    		Reflection.set(this, "mOverflingDistance", h / 3);
    	} catch (Throwable e) {}
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setOverScrollMode(int mode) {
    	super.setOverScrollMode(mode);
    	// For any mode that allows overscroll, the edge glow drawables are swapped for empty ones.
    	if (mode != OVER_SCROLL_NEVER) {
    		OverScrollHelper.removeGlowEffect(this);
    	}
    }
    
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
    	// The superclass is not told, so its own click dispatch keeps calling the no-op listener.
    	onItemClickListener = listener;
    }
    
    private OnItemClickListener onItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {}
	};
    
    /**
     * Swaps the row's background for the bar at full opacity and switches its children to the
     * pressed look; the old background is kept for unpress.
     */
    private void press(View v) {
    	pressed = v;
    	bar.setAlpha(0xFF);
    	pressedBackground = v.getBackground();
    	v.setBackgroundDrawable(bar);
    	transitionView(pressed, TRANSITION_INVERT);
    }
    
    /**
     * Undoes press: restores the background, stops any fade, detaches the fade callback and
     * restores the children. With nothing pressed it does nothing, so both the fade-finish
     * listener and a new touch may call it.
     */
    private void unpress() {
    	if (pressed != null) {
	    	pressed.setBackgroundDrawable(pressedBackground);
	    	bar.stopFading();
	    	bar.setCallback(null);
	    	transitionView(pressed, TRANSITION_RESTORE);
	    	pressed = null;
    	}
    }
    
    /**
     * Presses the child whose vertical span holds the down point, top inclusive and bottom
     * exclusive, and only if the adapter reports that position enabled. The position is first
     * visible plus child index, e.g. 12 and 3 give 15; a touch between rows or on a disabled row
     * presses nothing.
     */
    private Runnable pressor = new Runnable() {
		@Override
		public void run() {
			final float y = touchDown.getY();
    		int c = getChildCount();
    		for (int i = 0; i < c; i++) {
    			View v = getChildAt(i);
    			if (y >= v.getTop() && y < v.getBottom()
    					&& getAdapter().isEnabled(getFirstVisiblePosition() + i)) {
    				press(v);
    				break;
    			}
    		}
		}
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean handled = true;
    	switch (ev.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    		// A new gesture ends any highlight still fading from the previous one.
	    		if (pressed != null) {
	    			unpress();
	    		}
	    		touchDown = MotionEvent.obtain(ev);
	    		handler.removeCallbacks(pressor);
	    		// Pressing waits for the pressed-state duration, so a touch that turns into a
	    		// scroll right away never lights a row.
	    		handler.postDelayed(pressor, ViewConfiguration.getPressedStateDuration());
	    		handled = true;
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		// touchDown is null when the gesture was already handed to the superclass, which
	    		// then receives the up event too.
	    		if (touchDown != null) {
	    			handler.removeCallbacks(pressor);
	    			if (pressed != null) {
	    				itemClicked();
	    				startFading();
	    			} else {
	    				// The tap was released before the delayed press ran, so the press happens
	    				// now and the tap still shows and clicks.
	    				pressor.run();
	    				if (pressed != null) {
	    					itemClicked();
	    					startFading();
	    				}
	    			}
	    			touchDown = null;
	    			handled = true;
	    		} else {
	    			handled = super.onTouchEvent(ev);
	    		}
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		if (touchDown != null) {
		    		final float diffX = ev.getX() - touchDown.getX();
		    		final float diffY = ev.getY() - touchDown.getY();
		    		final float dist = FloatMath.sqrt(diffX * diffX + diffY * diffY);
		    		// Beyond the slop the gesture becomes a scroll. E.g. with a slop of 16, a move
		    		// of 10 by 14 gives about 17.2, so the press is dropped and the saved down
		    		// event is replayed to the superclass, letting its scroll start from the
		    		// original point before this move follows.
		    		if (dist > touchSlop) {
		    			handler.removeCallbacks(pressor);
		    			unpress();
		    			super.onTouchEvent(touchDown);
		    			touchDown = null;
			    		handled = super.onTouchEvent(ev);
		    		}
	    		} else {
	    			handled = super.onTouchEvent(ev);
	    		}
	    		break;
    		// Cancel drops the gesture and any press, then falls through so the superclass also
    		// sees the cancel.
    		case MotionEvent.ACTION_CANCEL:
    			touchDown = null;
	    		handler.removeCallbacks(pressor);
    			unpress();
    		default:
    			handled = super.onTouchEvent(ev);
    	}
    	return handled;
    }
    
    /**
     * Maps the pressed view to an adapter position by its child index, or -1 if it is no longer
     * among the children; pressed must not be null.
     */
    private int getPressedPosition() {
    	int c = getChildCount();
    	for (int i = 0; i < c; i++) {
    		if (pressed.equals(getChildAt(i))) {
    			return getFirstVisiblePosition() + i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Sends the click with the row's adapter id; nothing is sent without a listener or when the
     * row is not found.
     */
    private void itemClicked() {
    	if (onItemClickListener != null) {
	    	int position = getPressedPosition();
	    	if (position >= 0) {
	    		long id = getAdapter().getItemId(position);
	    		onItemClickListener.onItemClick(this, pressed, position, id);
	    	}
    	}
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// Remove all selector effects
		final int c = getChildCount();
		for (int i = 0; i < c; i++) {
			// Clearing the pressed state before every draw keeps the rows' own pressed drawables
			// from showing, so the bar is the only highlight.
			getChildAt(i).setPressed(false);
		}
		super.dispatchDraw(canvas);
    }
    
    /**
     * Needs a pressed row. Unless paused, the bar fades over ANIMATION_DURATION while the children
     * fade back, and unpress runs when the fade ends; the callback redraws the row on each fade
     * step because the bar is its background.
     */
    private void startFading() {
    	if (!paused) {
			bar.setCallback(new Drawable.Callback() {
				@Override
				public void unscheduleDrawable(Drawable who, Runnable what) {
				}
				
				@Override
				public void scheduleDrawable(Drawable who, Runnable what, long when) {
				}
				
				@Override
				public void invalidateDrawable(Drawable who) {
					pressed.invalidate();
				}
			});
    		bar.fadeOut(ANIMATION_DURATION, new OnAnimationFinishedListener() {
				@Override
				public void onAnimationFinished() {
					unpress();
				}
			});
    		transitionView(pressed, TRANSITION_START_ANIMATION);
    		pressed.invalidate();
    	}
    }
    
    /**
     * Recurses through a row and applies the mode to every TextView and ImageView leaf; other
     * views are left alone.
     */
    private void transitionView(View v, int mode) {
    	if (v instanceof ViewGroup) {
    		ViewGroup g = (ViewGroup) v;
    		for (int i = 0; i < g.getChildCount(); i++) {
    			View c = g.getChildAt(i);
    			transitionView(c, mode);
    		}
    	} else if (v instanceof TextView) {
    		final TextView tv = (TextView) v;
    		switch (mode) {
    			case TRANSITION_INVERT:
    				ColorStateList colors = tv.getTextColors();
    				// The full color list is saved so non-default states return later; the text
    				// turns white on the bar.
    				backup.put(tv, colors);
    				int color = 0xFFFFFFFF;
    				tv.setTextColor(color);
    				break;
    			case TRANSITION_START_ANIMATION:
    				// Uses the colors saved by INVERT, or the current ones if none were saved, and
    				// animates to their default color; when that finishes, the full list is
    				// reapplied.
    				colors = (ColorStateList) backup.remove(tv);
    				if (colors == null) {
    					colors = tv.getTextColors();
    				}
    				color = colors.getDefaultColor();
    				final ColorStateList colorBackup = colors;
    				tv.setTextColor(color, ANIMATION_DURATION, null, new OnAnimationFinishedListener() {
						@Override
						public void onAnimationFinished() {
							tv.setTextColor(colorBackup);
						}
					});
    				break;
    			case TRANSITION_RESTORE:
    				tv.finishColorTransition();
    				colors = (ColorStateList) backup.remove(tv);
    				if (colors != null) {
    					tv.setTextColor(colors);
    				}
    				break;
    		}
    	} else if (v instanceof ImageView) {
    		final ImageView image = (ImageView) v;
    		switch (mode) {
    			case TRANSITION_INVERT:
    				Drawable d = image.getDrawable();
    				// Only StateListDrawable images change: the pressed frame is shown directly,
    				// and the list is kept so its other states can return.
    				if (d instanceof StateListDrawable) {
    					backup.put(image, d);
    					StateListDrawable sld = (StateListDrawable) d;
    					sld.setState(new int[] { android.R.attr.state_pressed });
    					d = sld.getCurrent();
    					image.setImageDrawable(d);
    				}
    				break;
    			case TRANSITION_START_ANIMATION:
    				d = (Drawable) backup.remove(image);
    				if (d == null) {
    					d = image.getDrawable();
    				}
    				// The list is stored again so RESTORE or the delayed swap below can find it;
    				// the crossfade runs from the pressed frame to the normal one.
    				if (d instanceof StateListDrawable) {
    					backup.put(image, d);
        				StateListDrawable sld = (StateListDrawable) d;
        				sld.setState(new int[] { android.R.attr.state_pressed });
        				Drawable dPressed = sld.getCurrent();
        				sld.setState(new int[0]);
        				Drawable dNormal = sld.getCurrent();
        				final TransitionDrawable td = new TransitionDrawable(new Drawable[] { dPressed, dNormal });
        				td.startTransition(ANIMATION_DURATION);
        				image.setImageDrawable(td);
        				// After the fade the original list returns, unless RESTORE already took it
        				// from backup and put it back itself.
        				handler.postDelayed(new Runnable() {
							@Override
							public void run() {
        	    				Drawable d2 = (Drawable) backup.remove(image);
        	    				if (d2 != null) {
        	    					td.setCallback(null);
        	    					image.setImageDrawable(d2);
        	    				}
							}
						}, ANIMATION_DURATION);
    				}
    				break;
    			case TRANSITION_RESTORE:
    				d = (Drawable) backup.remove(image);
    				if (d != null) {
    					// The current drawable, such as the crossfade, loses its callback before
    					// it is replaced so it no longer invalidates this image view.
    					Drawable d2 = image.getDrawable();
    					if (d2 != null) {
    						d2.setCallback(null);
    					}
    					image.setImageDrawable(d);
    				}
    				break;
    		}
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
    		int scrollY, int scrollRangeX, int scrollRangeY,
    		int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    	// A drag may overscroll without limit, and the state records the drag for any fling that
    	// follows.
    	if (isTouchEvent) {
    		overScrollState = OVERSCROLL_STATE_TOUCHING;
    		maxOverScrollY = Integer.MAX_VALUE;
    	} else {
    		// Resting at the edge with no motion means the overscroll has ended.
    		if (scrollY == 0) {
        		if (deltaY == 0) {
        			overScrollState = OVERSCROLL_STATE_NONE;
        		}
        	} else {
        		// This overScrollBy occurs due to fling
        		switch (overScrollState) {
        		case OVERSCROLL_STATE_NONE:
        			overScrollState = OVERSCROLL_STATE_FLING_FREE;
        			break;
        		// On the first fling step after a drag, a zero delta is nudged one pixel toward
        		// the edge and the limit is set to where this step lands, so the content can only
        		// move back. E.g. scrollY -40 with deltaY 0 gives deltaY 1 and a limit of 39.
        		case OVERSCROLL_STATE_TOUCHING:
        			if (deltaY == 0) {
        				deltaY = (scrollY < 0 ? 1 : -1);
        			}
        			maxOverScrollY = Math.abs(scrollY + deltaY);
        			overScrollState = OVERSCROLL_STATE_FLING;
        			break;
        		// Later fling steps cap the limit at the current distance, so the overscroll can
        		// only shrink.
        		case OVERSCROLL_STATE_FLING:
        			if (deltaY == 0) {
        				deltaY = (scrollY < 0 ? 1 : -1);
        			}
        			maxOverScrollY = Math.abs(scrollY);
        			break;
        		}
        	}
    	}
    	return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
				scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
    
    /**
     * Do not intercept touch events while a child inhibits scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// The superclass still sees every event so its state stays current; only its answer can be
    	// overridden.
    	boolean result = super.onInterceptTouchEvent(ev);
    	final int c = getChildCount();
    	for (int i = 0; i < c; i++) {
    		View v = getChildAt(i);
    		if (ViewUtils.inhibitScroll(v)) {
    			result = false;
    			break;
    		}
    	}
    	return result;
    }

}

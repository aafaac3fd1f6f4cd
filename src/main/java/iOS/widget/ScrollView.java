/*
 * Extends the platform scroll view so that each change of scroll position is passed to one
 * optional listener. It also stops claiming touch gestures while ViewUtils.inhibitScroll(this)
 * returns true, leaving them to the child.
 */
package iOS.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScrollView extends android.widget.ScrollView {

    public interface OnScrollListener {
        void onScroll(View sender, int scrollY);
    }

    private OnScrollListener onScrollListener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new vertical offset t reaches the listener; the horizontal and old offsets are
        // dropped. Super runs first, so the listener sees the view already scrolled.
        if (onScrollListener != null)
            onScrollListener.onScroll(this, t);
    }

    /**
     * Do not intercept touch events while a child inhibits scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Super is still called first so its own touch tracking sees every event, even when its
        // result is then replaced with false.
        boolean result = super.onInterceptTouchEvent(ev);
        if (ViewUtils.inhibitScroll(this))
            result = false;
        return result;
    }
}

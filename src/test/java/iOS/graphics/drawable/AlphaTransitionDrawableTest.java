/*
 * Checks that ending a fade-out at once leaves the wrapped drawable fully transparent and fires
 * the finish listener exactly once.
 */
package iOS.graphics.drawable;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

import iOS.animation.OnAnimationFinishedListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlphaTransitionDrawableTest {

	@Test
	public void finishFadingRightAfterFadeOutEndsFadedOutOnce() {
		final List<String> finished = new ArrayList<String>();
		ColorDrawable bar = new ColorDrawable(0xFF0000FF);
		AlphaTransitionDrawable fading = new AlphaTransitionDrawable(bar);

		fading.fadeOut(200, new OnAnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				finished.add("finished");
			}
		});
		// finishFading is called before any frame has been drawn, so no animation time passes. The
		// draw that follows is where the final alpha of 0 is expected to show on the wrapped
		// drawable.
		fading.finishFading();
		fading.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, bar.getAlpha());
		// A single entry shows that the draw after finishFading does not run the listener a second
		// time.
		assertEquals("[finished]", finished.toString());
	}
}

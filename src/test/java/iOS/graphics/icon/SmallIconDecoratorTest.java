/*
 * Checks how SmallIconDecorator turns a launcher icon into a 29 px small icon. An icon with an
 * opaque square part is cropped to that square. One without such a part is centred over a
 * background colour derived from its package and class names.
 */
package iOS.graphics.icon;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallIconDecoratorTest {

	/**
	 * JUnit creates a new test instance for each test, so each test gets its own decorator built
	 * on the Robolectric application context.
	 */
	private final SmallIconDecorator decorator = new SmallIconDecorator(RuntimeEnvironment.getApplication());

	@Test
	public void opaqueSquareIconIsCutFromItsBounds() {
		Bitmap icon = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		// The clip limits the red fill to a 40x40 square from 10 to 50, leaving a transparent
		// margin that the decorator must cut away.
		canvas.clipRect(10, 10, 50, 50);
		canvas.drawColor(Color.RED);

		Bitmap small = decorator.processIconSmall(icon, "com.other", "com.other.Settings");
		assertEquals(29, small.getWidth());
		// Red pixels near both corners of the 29 px result show that none of the transparent
		// margin survived.
		assertEquals(Color.RED, small.getPixel(1, 1));
		assertEquals(Color.RED, small.getPixel(27, 27));
	}

	@Test
	public void iconWithNoSquarePartGetsTheColouredBackground() {
		// a wide bar, smaller than the small icon: drawn in its middle over the background, below the gloss
		Bitmap icon = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);

		Bitmap small = decorator.processIconSmall(icon, "com.other", "com.other.Settings");
		// The expected background is the XOR of the two names' hash codes, masked to 24 RGB bits
		// and made opaque with 0xFF000000. It shows at (1, 15), left of the centred 20x10 bar,
		// while (14, 14) falls inside the bar.
		int seed = ("com.other".hashCode() ^ "com.other.Settings".hashCode()) & 0x00FFFFFF;
		assertEquals(0xFF000000 | seed, small.getPixel(1, 15));
		assertEquals(Color.RED, small.getPixel(14, 14));
	}
}

/*
 * Checks that Animator moves several values together from start to end over a duration, and that
 * it rejects start and end arrays of different lengths.
 */
package iOS.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimatorTest {

	@Test
	public void valuesRunFromStartToEnd() {
		Animator anim = new Animator();
		anim.start(new float[] { 0f, 255f }, new float[] { 100f, 55f }, 200);

		assertTrue(anim.isAnimating());
		// The expected values treat the first sampled time, 1000, as the start, so the 200 ms run
		// ends at 1200. At 1100, halfway, 0 to 100 gives 50 and 255 to 55 gives 155.
		assertArrayEquals(new int[] { 0, 255 }, anim.getValuesInt(1000));
		assertArrayEquals(new int[] { 50, 155 }, anim.getValuesInt(1100));
		assertTrue(anim.isAnimating());
		assertArrayEquals(new int[] { 100, 55 }, anim.getValuesInt(1200));
		// At the end time the animation stops, and any later time, such as 5000, still returns the
		// end values.
		assertFalse(anim.isAnimating());
		assertArrayEquals(new int[] { 100, 55 }, anim.getValuesInt(5000));
	}

	@Test(expected = IllegalArgumentException.class)
	public void arraysOfUnequalLengthThrow() {
		new Animator().start(new float[] { 0f, 1f }, new float[] { 1f }, 200);
	}
}

/*
 * Interpolates one or more floats between start and end values over a duration in milliseconds,
 * optionally reshaped by an Interpolator. A start overload stores the arrays and arms the
 * animator. The first value read then fixes the start time, and later reads compute progress from
 * it until the duration has passed and isAnimating turns false. animate drives an ApplyAnimation
 * frame by frame on a Handler.
 */
package iOS.animation;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;

public class Animator {

	/**
	 * State goes READY to STARTING on start, STARTING to RUNNING on the first value read, and back
	 * to READY once a read finds the duration elapsed or stop is called.
	 */
	private static final int STATE_READY = 0;
	private static final int STATE_STARTING = 1;
	private static final int STATE_RUNNING = 2;

	private float[] startValue;
	private float[] endValue;
	private int duration;
	private Interpolator intp;
	private int state = STATE_READY;
	private long startTime;

	public Object listener;

	public void start(float startValue, float endValue, int duration)
	{
		start(startValue, endValue, duration, null);
	}

	public void start(float startValue, float endValue, int duration, Interpolator intp)
	{
		start(new float[] {startValue}, new float[] {endValue}, duration, intp);
	}

	public void start(float[] startValues, float[] endValues, int duration)
	{
		start(startValues, endValues, duration, null);
	}

	public void start(float[] startValues, float[] endValues, int duration, Interpolator intp)
	{
		if (startValues.length != endValues.length)
			throw new IllegalArgumentException("The length of startValues and endValues must equal.");
		// Arrays are kept by reference, not copied, and getEndValues returns this same array;
		// start must run before any getter, since both fields are null until then.
		startValue = startValues;
		endValue = endValues;
		this.duration = duration;
		this.intp = intp;
		state = STATE_STARTING;
	}

	public void stop()
	{
		state = STATE_READY;
	}

	public int getValueInt()
	{
		return Math.round(getValue());
	}

	public int getValueInt(long time)
	{
		return Math.round(getValue(time));
	}

	public float getValue()
	{
		return getValue(SystemClock.uptimeMillis());
	}

	/**
	 * Reads only index 0, even when start was given longer arrays.
	 */
	public float getValue(long time)
	{
		float intp = getInterpolation(time);
		return (endValue[0] - startValue[0]) * intp + startValue[0];
	}

	public int[] getValuesInt()
	{
		return getValuesInt(SystemClock.uptimeMillis());
	}

	public int[] getValuesInt(long time) {
		float intp = getInterpolation(time);
		int[] result = new int[startValue.length];
		for (int i = 0; i < startValue.length; i ++)
			result[i] = Math.round((endValue[i] - startValue[i]) * intp + startValue[i]);
		return result;
	}

	public float[] getValues()
	{
		return getValues(SystemClock.uptimeMillis());
	}

	public float[] getValues(long time) {
		float intp = getInterpolation(time);
		float[] result = new float[startValue.length];
		for (int i = 0; i < startValue.length; i ++)
			result[i] = (endValue[i] - startValue[i]) * intp + startValue[i];
		return result;
	}

	/**
	 * Progress before the Interpolator: the first read after start records time as the start and
	 * yields 0. For example, with duration 300 started at 1000, time 1150 gives 150/300 = 0.5, and
	 * from 1300 on it clamps to 1 and the state returns to READY.
	 */
	private float getInterpolation(long time)
	{
		float interpolation;
		if (state == STATE_STARTING)
		{
			startTime = time;
			interpolation = 0;
			state = STATE_RUNNING;
		}
		else
			interpolation = Math.min((float) (time - startTime) / duration, 1);

		if (time >= startTime + duration)
			state = STATE_READY;

		if (intp != null)
			interpolation = intp.getInterpolation(interpolation);

		return interpolation;
	}

	public boolean isAnimating()
	{
		return state != STATE_READY;
	}

	public float getEndValue()
	{
		return endValue[0];
	}

	public int getEndValueInt()
	{
		return Math.round(endValue[0]);
	}

	public float[] getEndValues()
	{
		return endValue;
	}

	public int[] getEndValuesInt()
	{
		int[] result = new int[endValue.length];
		for (int c = endValue.length, i = 0; i < c; i ++)
			result[i] = Math.round(endValue[i]);
		return result;
	}

	/**
	 * Each posted frame reads values at the current uptime, applies them, then reposts only while
	 * animating, so the frame that reaches the end or follows stop is the last one.
	 */
	public <T> void animate(final T target, final ApplyAnimation<T> applier)
	{
		final Handler handler = new Handler();
		handler.post(
			new Runnable()
			{
				@Override
				public void run()
				{
					applier.apply(target, getValues());
					if (isAnimating())
						handler.post(this);
				}
			}
		);
	}

}

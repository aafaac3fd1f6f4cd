/*
 * Callback that writes an animator's current values onto a target.
 */
package iOS.animation;

public interface ApplyAnimation<T> {

	public void apply(T target, float[] values);

}

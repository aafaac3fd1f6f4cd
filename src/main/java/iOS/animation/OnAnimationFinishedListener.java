/*
 * Callback interface declaring one no-argument method, onAnimationFinished.
 */
package iOS.animation;

public interface OnAnimationFinishedListener {

	public void onAnimationFinished();

}

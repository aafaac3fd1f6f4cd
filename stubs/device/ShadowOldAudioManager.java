/*
 * Stand-in for the device's volume handling: Robolectric's AudioManager has no adjustVolume. Android 2.3-4.x
 * adjusted, when nothing played, the ringer stream one step up or down within its range; this shadow does the same.
 * Registered for AudioManager in src/test/resources/robolectric.properties.
 */
package device;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowOldAudioManager extends ShadowAudioManager {

	@Implementation
	protected void adjustVolume(int direction, int flags) {
		int volume = getStreamVolume(AudioManager.STREAM_RING) + direction;
		setStreamVolume(AudioManager.STREAM_RING,
				Math.max(0, Math.min(volume, getStreamMaxVolume(AudioManager.STREAM_RING))), flags);
	}
}

// Stand-in for the device's audio policy service, which Robolectric doesn't have: it accepts the
// policy that AudioRecord registers for playback capture. Tests that capture audio list it in
// their @Config(shadows = ...).
package stubs;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioPolicyService extends ShadowAudioManager {

	@Implementation
	protected static int registerAudioPolicyStatic(AudioPolicy policy) {
		policy.setRegistration("stubs.ShadowAudioPolicyService");
		return AudioManager.SUCCESS;
	}
}

/*
 * Robolectric tests of screen and audio mirroring that run through the real ScreenScrape and
 * AudioCaptureThread. Native graphics mode lets a canvas draw real pixels into the virtual
 * display's surface, and the shadow audio source makes every recorded byte 7. Each test starts
 * mirroring through startScreenScrape() and the consent result, then polls provideFrame() or waits
 * for audioData calls, both made on the capture threads.
 */
package com.belrenor.solstice.client_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import stubs.ScreenCaptureConsent;
import stubs.ShadowAudioPolicyService;
import stubs.ShadowJNIInterface;

/** Mirroring the screen and the device's audio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAudioPolicyService.class)
public class MirroringTest {
	private SolsticeActivity activity;

	@Before
	public void setUp() {
		ShadowJNIInterface.reset();
		// The device plays samples of 7.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Each read fills the whole requested range and reports it all read, so
				// AudioCaptureThread never gets a negative count and keeps looping.
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				return sizeInBytes;
			}
		});
		activity = Robolectric.buildActivity(SolsticeActivity.class).setup().get();
	}

	/** startScreenScrape(), then the consent screen's answer. */
	private void startMirroring(int resultCode, Intent data) {
		activity.startScreenScrape();
		IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		// The consent screen is started for a result with request code 200; its answer comes back
		// as that result.
		assertEquals(200, consent.requestCode);
		shadowOf(activity).receiveResult(consent.intent, resultCode, data);
	}

	/** Draws one colour on the mirrored display and waits for the frame that it gives. */
	private Bitmap drawFrame(int color) throws InterruptedException {
		VirtualDisplay display = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mScreenScrape"), "mVirtualDisplay");
		// This is the current ImageReader's surface, which ScreenScrape gives the virtual display,
		// so a posted canvas becomes that reader's next image.
		Surface surface = display.getSurface();
		Canvas canvas = surface.lockHardwareCanvas();
		canvas.drawColor(color);
		surface.unlockCanvasAndPost(canvas);
		// Frames are copied on ScreenScrape's own thread and provideFrame() keeps returning the
		// last one, so this polls up to 100 times 50 ms, 5 s, for a frame of the new colour.
		for (int i = 0; i < 100; i++) {
			Bitmap frame = activity.provideFrame();
			if (frame != null && frame.getPixel(0, 0) == color) {
				return frame;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no frame");
	}

	@Test
	public void grantedConsentMirrorsTheScreenAndFollowsRotation() throws Exception {
		startMirroring(Activity.RESULT_OK, ScreenCaptureConsent.granted());
		assertEquals(1, ShadowJNIInterface.calls("scrapeScreenStart").size());
		assertEquals("Your screen is being mirrored to the Display", ShadowToast.getTextOfLatestToast());

		Bitmap frame = drawFrame(Color.RED);
		assertEquals(320, frame.getWidth());
		assertEquals(470, frame.getHeight());
		// A red bottom-right pixel shows the row-padding crop kept the full 320 by 470 frame.
		assertEquals(Color.RED, frame.getPixel(319, 469));

		// The configuration broadcast goes through SolsticeBroadcastReceiver to
		// handleOrientationChange(); idling the main looper delivers it before the next frame is
		// drawn.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(activity.getMainLooper()).idle();
		frame = drawFrame(Color.BLUE);
		// Landscape frames now come with width and height swapped.
		assertEquals(470, frame.getWidth());
		assertEquals(320, frame.getHeight());

		activity.stopScreenScrape();
		// Once stopped, no frame is kept.
		assertNull(activity.provideFrame());
	}

	@Test
	public void refusedConsentStartsNothing() {
		startMirroring(Activity.RESULT_CANCELED, null);
		assertTrue(ShadowJNIInterface.calls("scrapeScreenStart").isEmpty());
		assertNull(activity.provideFrame());
	}

	private void assertSamplesReachNativeCore() throws InterruptedException {
		// audioData is called from AudioCaptureThread's loop on its own thread, so this waits for
		// the calls instead of reading the list at once.
		List<Object[]> buffers = ShadowJNIInterface.awaitCalls("audioData");
		activity.stopScreenScrape();
		byte[] samples = (byte[]) buffers.get(0)[0];
		int length = (int) buffers.get(0)[1];
		byte[] expected = new byte[length];
		Arrays.fill(expected, (byte) 7);
		assertTrue(length > 0);
		// Only the first length bytes count, as audioData's length argument says, and each must be
		// the source's 7.
		assertArrayEquals(expected, Arrays.copyOf(samples, length));
	}

	@Test
	public void playbackAudioIsMirroredWithRecordAudioGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		startMirroring(Activity.RESULT_OK, ScreenCaptureConsent.granted());
		assertSamplesReachNativeCore();
	}

	@Test
	public void recordAudioIsAskedForAndAudioStartsOnTheGrant() throws Exception {
		startMirroring(Activity.RESULT_OK, ScreenCaptureConsent.granted());
		// Without RECORD_AUDIO, consent leads to a permission request with code 700 and no audio
		// yet.
		assertEquals(700, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertTrue(ShadowJNIInterface.calls("audioData").isEmpty());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The grant on request code 700 is what starts the audio capture.
		activity.onRequestPermissionsResult(700, new String[] {Manifest.permission.RECORD_AUDIO},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertSamplesReachNativeCore();
	}
}

/*
 * Robolectric tests of SolsticeActivity's device-facing calls, with ShadowJNIInterface recording
 * each native call's arguments by method name. The gyroscope tests add a shadow gyroscope before
 * the activity starts, feed it events through the shadow sensor manager and read the last recorded
 * gyroscopeChanged arguments. The other tests check the Wi-Fi SSID, the store intent and the back
 * key.
 */
package com.belrenor.solstice.client_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import stubs.ShadowJNIInterface;

/** The gyroscope, Wi-Fi, the app store and the back key. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private Context app;
	private ShadowSensorManager shadowSensors;
	private Sensor gyroscope;

	@Before
	public void setUp() {
		// Clears calls recorded by earlier tests, so counts and last-call lookups see only this
		// test's calls.
		ShadowJNIInterface.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Adds a gyroscope, starts the activity and makes the gyroscope active. */
	private ActivityController<SolsticeActivity> activityWithGyroscope() {
		shadowSensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// Added before setup() so the gyroscope already exists when the activity's lifecycle runs.
		shadowSensors.addSensor(gyroscope);
		ActivityController<SolsticeActivity> controller = Robolectric.buildActivity(SolsticeActivity.class).setup();
		controller.get().setGyroscopeActive(true);
		return controller;
	}

	/** Sends two events of this rate about the z axis, step ns apart, and returns the last native call. */
	private Object[] turnAboutZ(long firstTimestamp, long step, float rate) {
		// t takes 0 and 1, giving two events step ns apart, so the expected turn is rate times one
		// step: 1 rad/s over 100000000 ns is 0.1 rad.
		for (long t = 0; t <= 1; t++) {
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
					.setTimestamp(firstTimestamp + t * step).setValues(new float[] {0, 0, rate}).build());
		}
		List<Object[]> calls = ShadowJNIInterface.calls("gyroscopeChanged");
		// The newest call, made after the second event.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void gyroscopeTurnReachesNativeCoreWhileActive() {
		ActivityController<SolsticeActivity> controller = activityWithGyroscope();
		// 1 rad/s about the z axis for 0.1 s.
		Object[] last = turnAboutZ(100000000L, 100000000L, 1);
		// A turn about z shows in the second argument; pitch and roll stay 0, and only that
		// argument's magnitude is checked, leaving its sign open.
		assertEquals(0, (float) last[0], 1e-4);
		assertEquals(0.1, Math.abs((float) last[1]), 1e-3);
		assertEquals(0, (float) last[2], 1e-4);

		// Pausing unregisters the listener, resuming registers exactly one again, and
		// setGyroscopeActive(false) removes it while resumed.
		controller.pause();
		assertTrue(shadowSensors.getListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowSensors.getListeners().size());
		controller.get().setGyroscopeActive(false);
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	@Test
	public void gyroscopeTurnIsWholeForALargeStepADayAfterBoot() {
		// At 86,400,000,000,000 ns a float holds only multiples of 2^23 ns, about 8.4 ms, so a
		// step taken in float could be off by about 0.017 rad at 2 rad/s, above the 1e-3
		// tolerance.
		activityWithGyroscope();
		// Event times count nanoseconds from boot, here one day. 2 rad/s about the z axis for 0.5 s is a 1 rad turn.
		assertEquals(1, Math.abs((float) turnAboutZ(86_400_000_000_000L, 500000000L, 2)[1]), 1e-3);
	}

	@Test
	public void currentSSIDOnlyWhenConnectionIsComplete() {
		SolsticeActivity activity = Robolectric.buildActivity(SolsticeActivity.class).setup().get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Room 4");
		// While still associating, getCurrentSSID() gives an empty string, not the SSID.
		shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("", activity.getCurrentSSID());

		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// The expected value keeps the quotes that WifiInfo puts around a UTF-8 SSID.
		assertEquals("\"Room 4\"", activity.getCurrentSSID());
	}

	@Test
	public void goToAppStoreOpensTheStorePage() {
		SolsticeActivity activity = Robolectric.buildActivity(SolsticeActivity.class).setup().get();
		// The store page opens through a VIEW intent on a URL carrying the app's package name.
		activity.goToAppStore();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.belrenor.solstice.client_v2"), store.getData());
	}

	@Test
	public void backKeyMovesTheTaskBackAndKeepsTheActivity() {
		SolsticeActivity activity = Robolectric.buildActivity(SolsticeActivity.class).setup().get();
		// true from onKeyDown means the key is consumed: the task goes to the back while the
		// activity stays, not finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}
}

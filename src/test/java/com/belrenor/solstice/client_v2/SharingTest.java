/*
 * Robolectric tests of the sharing session: SolsticeActivity's service calls, SolsticeService's
 * notifications, the media chooser, camera and permission flows, and MediaShareActivity. The
 * shadow application queues the service intents the app starts, and runStartedServices() replays
 * them on one SolsticeService. Each test triggers something, replays the queue, then checks the
 * notification, the recorded publishMedia path or the next started activity.
 */
package com.belrenor.solstice.client_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import stubs.ShadowJNIInterface;

/** The sharing session, its disconnect countdown and sharing media. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	/**
	 * The content resolver returns BYTES for this item, so a copy made by SolsticeService can be
	 * compared byte for byte; its last segment, photo.jpg, names the copy.
	 */
	private static final Uri ITEM = Uri.parse("content://media.example/images/photo.jpg");
	private static final byte[] BYTES = {1, 2, 3, 4, 5};

	private Application app;
	private ActivityController<SolsticeActivity> controller;
	private SolsticeActivity activity;
	private ServiceController<SolsticeService> service;

	@Before
	public void setUp() {
		ShadowJNIInterface.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getContentResolver()).registerInputStream(ITEM, new ByteArrayInputStream(BYTES));
		controller = Robolectric.buildActivity(SolsticeActivity.class).setup();
		activity = controller.get();
		// Drops service starts made during setup, so the queue and the null checks hold only what
		// each test triggers.
		shadowOf(app).clearStartedServices();
	}

	/** Runs the service intents that the app started, as the system would, on one service. */
	private void runStartedServices() {
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			assertEquals(SolsticeService.class.getName(), intent.getComponent().getClassName());
			// The first intent creates the service and later ones reach that same instance through
			// withIntent(), so the foreground state and notifications build up in one service.
			service = service == null ? Robolectric.buildService(SolsticeService.class, intent).create()
					: service.withIntent(intent);
			service.startCommand(0, 1);
		}
	}

	private String publishedPath() {
		// The path argument of the first recorded publishMedia call.
		return (String) ShadowJNIInterface.calls("publishMedia").get(0)[0];
	}

	private void grant(String... permissions) {
		shadowOf(app).grantPermissions(permissions);
	}

	private int mediaShareState() {
		// The state that enableSharing() leaves on MediaShareActivity.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MediaShareActivity.class));
	}

	@Test
	public void sessionRunsInForegroundWithSharingEnabledUntilStopped() {
		// The hex argument becomes the intent's action, which SolsticeService takes as its default
		// case and answers with startForeground().
		activity.startService("0a1b");
		assertEquals("0a1b", shadowOf(app).peekNextStartedService().getAction());
		runStartedServices();

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		// FLAG_ONGOING_EVENT comes from setOngoing(true), and the content intent, from
		// activityIntent(null), targets SolsticeActivity.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(SolsticeActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mediaShareState());

		// stopService() turns MediaShareActivity off and stops the service; destroy() then runs
		// onDestroy(), whose cancel of NOTIFICATION_ID leaves no notification.
		activity.stopService();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mediaShareState());
		assertEquals(SolsticeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void countdownNotificationDisconnectsOrCancels() {
		// A countdown of 30 reaches the service as an SLS_DISCONECT start with remainingSeconds
		// 30, which posts the countdown text.
		activity.updateServiceCountdown(30);
		runStartedServices();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("30"));

		// Action 0 is Disconnect and action 1 Cancel, in the order SolsticeService adds them; each
		// saved intent goes to the activity's onNewIntent().
		controller.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
		assertEquals(1, ShadowJNIInterface.calls("disconnectClient").size());
		controller.newIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
		assertEquals(1, ShadowJNIInterface.calls("cancelSlsDisconnect").size());
		// The disconnect count stays at 1, so the cancel action doesn't also disconnect.
		assertEquals(1, ShadowJNIInterface.calls("disconnectClient").size());
	}

	@Test
	public void chosenMediaFileIsPublishedAsACopyAndNoItemAsNothing() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		// With the permission held, the chooser starts at once.
		activity.selectMediaFile(1);
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(ITEM));
		// The item reaches the service as a PUBLISH_MEDIA start, and its content scheme makes the
		// service copy it into the external files dir.
		runStartedServices();

		File copy = new File(publishedPath());
		assertEquals(activity.getExternalFilesDir(""), copy.getParentFile());
		assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));

		// A result with no item publishes nothing.
		activity.selectMediaFile(0);
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		// A result intent with no data starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void chooserOffersTheMimeTypesOfEachKind() {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Index of selectMediaFile(): 0 offers images and video, 1 images only, 2 video only.
		String[][] types = {{"image/jpeg", "image/png", "video/*"}, {"image/jpeg", "image/png"}, {"video/*"}};
		for (int what = 0; what < 3; what++) {
			activity.selectMediaFile(what);
			IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(2, chooser.requestCode);
			// The chooser, request code 2, wraps a GET_CONTENT intent whose MIME types are
			// checked.
			Intent selectMedia = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, selectMedia.getAction());
			assertArrayEquals(types[what], selectMedia.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		}
	}

	@Test
	public void missingPermissionsAreRequestedAndRetriedOnlyOnAGrant() {
		for (int what = 0; what < 3; what++) {
			activity.selectMediaFile(what);
			// Without storage permission, each kind asks with request code 400 plus its index.
			assertEquals(400 + what, shadowOf(activity).getLastRequestedPermission().requestCode);
		}
		activity.takePictureAndShare(false);
		// A photo asks for storage and camera with code 300, a video with 301.
		assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.takePictureAndShare(true);
		assertEquals(301, shadowOf(activity).getLastRequestedPermission().requestCode);

		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// Drop the permission screens that the requests started.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
		}
		// A denied result on 401 starts no chooser.
		activity.onRequestPermissionsResult(401, storage, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// Once granted, 401 retries selectMediaFile(1), the images-only chooser, and 301 retries
		// the video capture.
		activity.onRequestPermissionsResult(401, storage, new int[] {GRANTED});
		Intent selectMedia = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"image/jpeg", "image/png"}, selectMedia.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		activity.onRequestPermissionsResult(301, storage, new int[] {GRANTED});
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void photoWithoutResultIntentPublishesTheTempFile() {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		activity.takePictureAndShare(false);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to a content URI of the app's file provider, which maps to
		// Client/solstice-capture.jpg under the external files dir.
		assertEquals("content://com.belrenor.solstice.client_v2.provider/client/solstice-capture.jpg", output.toString());

		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		runStartedServices();
		assertEquals(new File(activity.getExternalFilesDir(""), "Client/solstice-capture.jpg").getAbsolutePath(), publishedPath());
	}

	@Test
	public void mediaSharedFromAnotherAppIsPublished() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, ITEM);
		// MediaShareActivity finishes at once, after re-addressing the SEND intent to the service
		// as PUBLISH_MEDIA.
		MediaShareActivity share = Robolectric.buildActivity(MediaShareActivity.class, send).setup().get();
		assertTrue(share.isFinishing());
		assertEquals("PUBLISH_MEDIA", shadowOf(app).peekNextStartedService().getAction());
		runStartedServices();
		// With no data on the intent, the service takes EXTRA_STREAM and copies it, so the file
		// holds BYTES.
		assertArrayEquals(BYTES, Files.readAllBytes(new File(publishedPath()).toPath()));
	}
}

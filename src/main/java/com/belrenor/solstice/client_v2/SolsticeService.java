package com.belrenor.solstice.client_v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs while a sharing session is active. The action of each start tells what SolsticeActivity
 * wants: "SLS_DISCONECT" shows the disconnect countdown, "PUBLISH_MEDIA" shares a file, and any
 * other action (the session's hex argument) starts the session's foreground notification.
 */
public class SolsticeService extends Service {
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "SolsticeService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("SLS_DISCONECT".equals(action)) {
			int remainingSeconds = intent.getIntExtra("remainingSeconds", 0);
			Notification.Builder builder = newNotification(
					JNIInterface.nativePGetText("Client", "Disconnecting in") + " " + remainingSeconds
					+ " " + JNIInterface.nativePGetText("Client", "seconds"));
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
					JNIInterface.nativePGetText("Client", "Disconnect"), activityIntent("SLS_DISCONECT"));
			builder.addAction(android.R.drawable.ic_menu_revert,
					JNIInterface.nativePGetText("Client", "Cancel"), activityIntent("ACTION_CANCEL"));
			notificationManager().notify(NOTIFICATION_ID, builder.build());
		} else if ("PUBLISH_MEDIA".equals(action)) {
			publish(intent.getData() != null ? intent.getData()
					: (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		} else {
			startForeground(NOTIFICATION_ID, newNotification(
					JNIInterface.nativePGetText("Client", "Connected to the Display")).build());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		notificationManager().cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/** An ongoing notification with this text that opens SolsticeActivity. */
	private Notification.Builder newNotification(String text) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager().createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, JNIInterface.nativePGetText("Client", "Sharing"), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(android.R.drawable.ic_menu_share)
				.setContentTitle(JNIInterface.nativePGetText("Client", "Sharing to the Display"))
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(activityIntent(null));
	}

	/** Starts SolsticeActivity, single-task, so the action reaches its onNewIntent(). */
	private PendingIntent activityIntent(String action) {
		Intent intent = new Intent(action, null, this, SolsticeActivity.class);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Hands the item's file to the native core: a content:// item is copied first, a plain path
	 * (such as the camera's temp file) is taken as it is.
	 */
	private void publish(Uri item) {
		if (item == null) {
			return;
		}
		String path = "content".equals(item.getScheme()) ? copyToFiles(item) : item.getPath();
		if (path != null) {
			JNIInterface.publishMedia(path);
		}
	}

	/** Copies a content:// item into the external files dir; its path, or null when it can't be read. */
	private String copyToFiles(Uri item) {
		File file = new File(getExternalFilesDir(""), item.getLastPathSegment());
		try (InputStream in = getContentResolver().openInputStream(item);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("SolsticeService", "Can't copy " + item, e);
			return null;
		}
	}
}

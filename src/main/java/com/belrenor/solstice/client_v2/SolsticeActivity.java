package com.belrenor.solstice.client_v2;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.qtproject.qt5.android.bindings.QtActivity;

public class SolsticeActivity extends QtActivity {

	static {
		// Load the native library built for the first supported ABI.
		String configured_abi = null;
		// Only the arm64-v8a and armeabi-v7a builds are looked for. SUPPORTED_ABIS is in the
		// device's preference order, so the first match wins. The library name is
		// "dev_SolsticeWinMob_" plus that ABI.
		for (String abi : Build.SUPPORTED_ABIS) {
			if (abi.equals("arm64-v8a") || abi.equals("armeabi-v7a")) {
				configured_abi = abi;
				break;
			}
		}
		System.loadLibrary("dev_SolsticeWinMob_" + configured_abi);
	}

	private static final String CLIENT_TEMP_DIR = "Client";
	private static final String CLIENT_TEMP_FILE = "solstice-capture.jpg";
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAMERA_REQUEST_CODE = 300;
	private static final int VIDEO_REQUEST_CODE = 301;
	private static final int SCREEN_SCRAPE_REQUEST_CODE = 200;
	private static final int SELECT_MEDIA = 2;
	private static final int STORAGE_REQUEST_CODE = 400;
	private static final int LOCATION_REQUEST_CODE = 600;
	private static final int AUDIO_REQUEST_CODE = 700;

	public static final String IP_ADDRESS = "IP_ADDRESS";
	public static final String PORT = "PORT";
	public static final String DISPLAY_ID = "DISPLAY_ID";
	public static final int STORAGE_PERMISSION_REQUEST_CODE = 500;

	private String mImageFilePath;
	private Boolean mIsScreenScraping = false;
	private MediaProjectionManager mMediaProjectionManager;
	private MediaProjection mMediaProjection = null;
	private WifiManager.MulticastLock mLock;
	private Boolean mScreenIsTall = true;
	private ScreenScrape mScreenScrape;
	private SolsticeBroadcastReceiver mBroadcastReceiver;
    private AudioCaptureThread mAudioCaptureThread = null;

    private static final Executor sExecutor = Executors.newCachedThreadPool();

	/**
	 * Gyroscope state tracking.
	 */
	private SensorManager mSensorManager = null;
	private SensorEventListener mGyroscopeSensorListener = null;
	/**
	 * EPSILON is the threshold shared by noiseFilter() and the z-axis flip check in the gyroscope
	 * listener.
	 */
	private final float EPSILON = 0.001f;
	private long timestamp;
	/**
	 * This converts nanoseconds to seconds (1e-9).
	 */
	private final float NS2S = 1.f / 1000000000.0f;
	private Sensor mGyroscopeSensor = null;

	private enum GyroscopeState {
		Listening,
		Suspended,
		Idle
	};
	private GyroscopeState mGyroscopeState = GyroscopeState.Idle;

	/**
	 * Maximum range reported by the sensor.
	 * Required for gyroscopeChanged() jni call.
	 */
	private double mGyroscopeMaxRange = 1.0f;

	/**
	 * Rotation matrix that tracks the current orientation of the device.
	 */
	private float[] mCurrentRotationMatrix = {
		1, 0, 0,
		0, 1, 0,
		0, 0, 1};
	private float[] mDeltaRotationVector = { 0, 0, 0, 0 };
	private float[] mDeltaRotationMatrix = new float[9];
	/**
	 * Rotation of the device as reported by android.hardware.SensorManager#getOrientation(float[], float[]).
	 */
	private float[] mCurrentOrientation = new float[3];

	/**
	 * The last time a significant gyroscope event was detected.
	 */
	private long mLastSignificantGyroEvent = 0;

	/**
	 * Gyroscope timeout to reset the orientation matrix.
	 */
	private final long SENSOR_RECALIBRATION_TIMEOUT = 3000;
	/**
	 * This evaluates to 16666. registerListener reads an int rate as microseconds, so this
	 * requests about 60 Hz.
	 */
	private final int SENSOR_REFRESH_US = 1000 * 1000 / 60;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The native side gets this activity and the external files directory, which is the same
		// directory copyResourceFiles() writes into.
		super.onCreate(savedInstanceState);

		Log.d("SolsticeActivity", "onCreate, isScraping: " + mIsScreenScraping);
		// The camera path is restored here because onActivityResult() needs it even if the
		// activity was recreated while the camera app was in front.
		if (savedInstanceState != null) {
			// restore state
			mImageFilePath = savedInstanceState.getString("mImageFilePath");
		}

		// Set up our native objects
		JNIInterface.setSolsticeActivity(this, this.getExternalFilesDir("").getAbsolutePath());

		// Build and register the activity as a BroadcastReceiver.
		mBroadcastReceiver = new SolsticeBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(mBroadcastReceiver, filter);

		setupGyroscope();

		// Handle the launch URL on a background thread
		final Intent intent = getIntent();
		// The launch URL is handed to native code off the UI thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				handleURL(intent);
			}
		});
		t.start();

		// Copy data from APK assets to our runtime data location.
		copyResourceFiles();

		// Re-handle the current intent after a short delay.
		sExecutor.execute(new Runnable() {
		@Override
		public void run() {
		  // This runs on an executor thread. After 5000 ms it passes whatever intent is current
		  // through onNewIntent(), so a VIEW or NDEF URL can reach native code again.
		  try {
			  Thread.sleep(5000);
		  } catch (InterruptedException e) {
			  e.printStackTrace();
		  }
		  onNewIntent(getIntent());
		}
		});
	}

    /**
     * Returns true if we have the LOCATION permission.
     */
	public boolean checkLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED;
	}

    /**
     * Requests LOCATION permission.
     */
	public void requestLocationPermission() {
		ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
	}

	/**
	 * Handle new Intents to our activity
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// For most cases, this value determines if the intent was handled entirely or
		// if there is an additional action required by Solstice UI
		boolean doSolsticeOnNewIntent = true;

		super.onNewIntent(intent);
		// This keeps getIntent() pointing at the newest intent, including for the delayed call
		// from onCreate().
		setIntent(intent);

		if (intent == null) return;

		String action = intent.getAction();

		if (action != null) {
			// The action spelling must match the one used in updateServiceCountdown().
			if (action.equals("SLS_DISCONECT")) {
			    handleDisconnect();
			    doSolsticeOnNewIntent = false;
            }
			else if (action.equals("ACTION_CANCEL")) {
			    handleCancelDisconnect();
				// Skip handling the intent since we've cancelled the disconnect timer
				doSolsticeOnNewIntent = false;
            }
            else if (action.equals("android.nfc.action.NDEF_DISCOVERED")) {
                String displayId = null;

                Uri data = intent.getData();
                // A DISPLAY_ID query parameter in the intent URI takes priority over the NDEF
                // records.
                if (data != null) {
                    displayId = data.getQueryParameter(DISPLAY_ID);
                } else {
                    // read message from intent
                    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (rawMsgs != null && rawMsgs.length > 0) {
                        NdefMessage msg = (NdefMessage) rawMsgs[0];
                        NdefRecord[] records = msg.getRecords();

                        for (NdefRecord r : records) {
                            short tnf = r.getTnf();
                            // The display ID is read from a TNF_MIME_MEDIA record
                            if (tnf == NdefRecord.TNF_MIME_MEDIA) {
                                displayId = new String(r.getPayload());
                            } else if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_URI))
                                intent.setData(r.toUri());
                        }
                    }
                }
                // When connectToDisplay() reports success, handleURL() is skipped. When it fails,
                // or no ID was found, the URL is handled instead.
                if (displayId != null)
                    doSolsticeOnNewIntent = !JNIInterface.connectToDisplay(displayId);
                else
                    doSolsticeOnNewIntent = true;
            }
		}

		if (doSolsticeOnNewIntent)
			handleURL(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Causes the app to quit if device rooted.  Not a robust check.
		if (checkIfRooted()) {
			finish();
			System.exit(0);
		}

		// Hold a multicast lock so multicast packets are received.  The lock is not
		// reference counted and is released in onStop().
		WifiManager wifi;
		wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A new lock is created on every start. Because it is not reference counted, the single
		// release() in onStop() frees it however many times acquire() ran.
		mLock = wifi.createMulticastLock("Solstice");
		mLock.setReferenceCounted(false);
		mLock.acquire();

		// Set up the projection manager.
		mMediaProjectionManager =
				(MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		// The location permission is needed to read the current SSID.
		Log.d("SolsticeActivity","onStart, checking location permission");
		// The result of this request arrives with LOCATION_REQUEST_CODE, which
		// onRequestPermissionsResult() does not act on.
		if (!checkLocationPermission())
			requestLocationPermission();

		// Set up orientation we start up, which could be different form what the scraper expects.
		mScreenIsTall = checkNaturalScreenRotation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspendGyroscope();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("SolsticeActivity", String.format("onResume. Gyroscope state was: %s",
				mGyroscopeState.name()));
		if (mGyroscopeState == GyroscopeState.Suspended)
			setGyroscopeActive(true);
	}

	/**
	 * Make the trip to our native code to handle a URL argument
	 * @param i Intent containing URL
	 */
	private void handleURL(Intent i)
	{
		String action = i.getAction();
		if (action == null) return;
		if (action.equals(Intent.ACTION_VIEW) ||
				action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {

			String url = i.getDataString();
			if (url != null) {
				JNIInterface.handleURL(url);
			}
		}
	}

    /**
     * Disconnects from the mirroring session.
     */
    private void handleDisconnect() {
        Log.d("SolsticeService", "Handling disconnect intent");
        JNIInterface.disconnectClient();
    }

	/**
	 * Cancels disconnect from the mirroring session.
	 */
    private void handleCancelDisconnect() {
	    Log.d("SolsticeService", "Handling cancel disconnect");
	    JNIInterface.cancelSlsDisconnect();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("mImageFilePath", mImageFilePath);
	}

	@Override
	protected void onStop()
	{
		Log.d("SolsticeActivity", "onStop, isScraping: " + mIsScreenScraping);

		// This pairs with the acquire() in onStart().
		mLock.release();

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d("SolsticeActivity", "OnDestroy, isScraping: " + mIsScreenScraping);

        // Sharing, screen scrape and the service are stopped before the native client disconnects.
        stopService();
		// We're on the way out.  Lets clear any active tasks
		JNIInterface.disconnectClient();
		unregisterReceiver(mBroadcastReceiver);

		super.onDestroy();
	}

	public void handleOrientationChange() {
		// Nothing is done unless a scrape is running.
		if (mIsScreenScraping == false || mScreenScrape == null)
			return;

		// Update the screen scraper resolution
		Point resolution = this.getDisplayResolution();
		int w = resolution.x;
		int h = resolution.y;

		Log.d("SolsticeActivity", "handleOrientationChange. Resolution: " + w +
				", " + h + ", is scraping: " + mIsScreenScraping );

		mScreenScrape.resizeVirtualDisplay(w, h);
	}

	private Boolean checkNaturalScreenRotation() {
		// The result is true when the natural orientation is portrait. For example, a portrait
		// phone at ROTATION_0 is tall, while a tablet that is landscape at ROTATION_0 is not.
		boolean tall = true;

		final int orientation = this.getResources().getConfiguration().orientation;
		final int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

		if ( (orientation == Configuration.ORIENTATION_PORTRAIT &&
					(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
			     (orientation == Configuration.ORIENTATION_LANDSCAPE &&
					(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
		   )
		{
			tall = true;
		} else {
			tall = false;
		}

		return tall;
	}

	private Point getDisplayResolution() {
		final Display display = this.getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getRealSize(size);
		int w = size.x;
		int h = size.y;
		int rot = display.getRotation();

		Log.d("SolsticeActivity","getDisplayResolution: size.x: " + size.x +
				", size.y: " + size.y + ", rotation: " + rot);

		// Ok, so Android has it's own particular definition for screen resolution.  We're going
		// for a conventional approach of larger value is width and smaller is height, but we
		// must always take that value and see if that value needs adjusted based on the screen
		// rotation.
		// 	Going in we assume that the screen is a particular orientation.  We verify that
		// we're in that particular orientation by testing the rotation.
		// From that, setup and real-screen resolution in abstract HW terms is correctly reported.
		if (( mScreenIsTall && (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) ) ||
		    ( !mScreenIsTall && (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) ) )
		{
			// The display is in its natural orientation here, so x is forced to the shorter side.
			// For example, 2400×1080 becomes 1080×2400.
			if ( w > h ) {
				size.x = h;
				size.y = w;
			}
		}
		else if (( mScreenIsTall && (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) ) ||
			       (!mScreenIsTall && (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) ) )
		{
			// The display is rotated a quarter turn here, so x is forced to the longer side. For
			// example, 1080×2400 becomes 2400×1080.
			if ( h > w ) {
				size.x = h;
				size.y = w;
			}
		}

		return size;
	}

	/**
	 * The hex argument becomes the intent action. Sharing is enabled even if the service fails to
	 * start.
	 */
	public void startService(String hex) {

		// Fire off the service with the argument
		ComponentName cn = startService(new Intent(hex, null, this, SolsticeService.class));
		Log.d("SolsticeActivity","Starting service");
        if ( cn == null ) {
            Log.d("SolsticeActivity", "Failed to start service");
        }
        enableSharing(true);
	}

	public void updateServiceCountdown(int remainingSeconds)
	{
		// The countdown travels as the "remainingSeconds" extra.
		Intent ssi = new Intent("SLS_DISCONECT", null, this, SolsticeService.class);
		ssi.putExtra("remainingSeconds", remainingSeconds);

		// Fire off the service with the argument
		ComponentName cn = startService(ssi);
		Log.d("SolsticeActivity","Updating service");
		if ( cn == null ) {
			Log.d("SolsticeActivity", "Failed to update service");
		}
	}

	public void stopService() {

		Log.d("SolsticeActivity","STOPPING service");
        enableSharing(false);
		stopScreenScrape();

		Intent ssi = new Intent(this, SolsticeService.class);
		// Stop the service from running.
		this.stopService(ssi);
	}

	public void goToAppStore() {
		Log.d("SolsticeActivity","goToAppStore() starting activity with intent to go to the app store.");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.belrenor.solstice.client_v2"));
		startActivity(goToMarket);
	}
	
	private void enableSharing(boolean state) {
		// DONT_KILL_APP keeps this process running while the MediaShareActivity component is
		// toggled.
		this.getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, MediaShareActivity.class.getName()),
                state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
	}

	public void selectMediaFile(int what) {
		// The request code is STORAGE_REQUEST_CODE + what (400 to 402 for what 0 to 2), so the
		// grant handler can retry with the same what.
		if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			// FIXME: Send a message back via the JNIInterface saying that we need these perms?
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, STORAGE_REQUEST_CODE + what);
		}
		else {
			// Ok, storage perms already granted, so pop the file chooser.
			// what: 0 = any media, 1 = pictures, 2 = video
			Intent selectMedia = new Intent(Intent.ACTION_GET_CONTENT);
			ArrayList<String> types = new ArrayList<>();
			// Any other value of what leaves the type list empty.
			if (what == 1 || what == 0) {
				types.add("image/jpeg");
				types.add("image/png");
			}
			if (what == 2 || what == 0)
				types.add("video/*");
			// The broad type is narrowed by EXTRA_MIME_TYPES.
			selectMedia.setType("*/*");
			selectMedia.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[]{}));
			startActivityForResult(Intent.createChooser(selectMedia, "Select media to share"), SELECT_MEDIA);
		}
	}

	public void takePictureAndShare(boolean isVideo) {
		ArrayList<String> permissions = new ArrayList<>();

		// Make sure we have multimedia perms to use the camera
		if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {
			Log.d("SolsticeActivity", "takePictureAndShare requesting storage permission");
			permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED ) {
			Log.d("SolsticeActivity", "takePictureAndShare requesting camera permission");
			permissions.add(Manifest.permission.CAMERA);
		}

		if (permissions.size() > 0) {
			// Both permissions go in one request. Only the first grant result is checked before
			// the retry.
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}),
					isVideo ? VIDEO_REQUEST_CODE : CAMERA_REQUEST_CODE);
		}
		else {
			// Okay, we have permissions to use the camera already, if we're here with no
			// issues and the pending request code, we should have the camera perms to continue.
			Intent cameraIntent = new Intent(isVideo ?
					MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);

			// Pictures are written to a temp file.
			if (!isVideo) {
				// A fixed file name is used, so each capture overwrites the previous one.
				File tempImage = new File(this.getExternalFilesDir("").getAbsolutePath() + "/" + CLIENT_TEMP_DIR, CLIENT_TEMP_FILE);
				try {
					if (!tempImage.exists()) {
						tempImage.getParentFile().mkdirs();
						tempImage.createNewFile();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Remember the path; it is used in onActivityResult().
				mImageFilePath = tempImage.getAbsolutePath();
				Log.d("SolsticeActivity", mImageFilePath);

				Uri outputFileUri;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					outputFileUri = FileProvider.getUriForFile(this, "com.belrenor.solstice.client_v2.provider", tempImage);
					cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					outputFileUri = Uri.fromFile(tempImage);
				}
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			}

			// Photo and video both use this request code, so onActivityResult() handles them the
			// same way.
			startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public void startScreenScrape() {
		// Now make sure that we're not running.
		if (mScreenScrape == null) {
			Log.d("SolsticeActivity", "Starting screen scrape");
			Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
			startActivityForResult(intent, SCREEN_SCRAPE_REQUEST_CODE);
		}
	}

	public void stopScreenScrape() {
		if (mScreenScrape != null) {
			Log.d("SolsticeActivity", "Stopping screen scrape");
			mIsScreenScraping = false;
			mScreenScrape.quit();
			mScreenScrape = null;
            mMediaProjection = null;
		}

		// The audio thread is only stopped here on API 29 and above, the same levels where
		// enableAudioCapture() creates it.
		if (mAudioCaptureThread != null && Build.VERSION.SDK_INT >= 29) {
            mAudioCaptureThread.doStop();
		    mAudioCaptureThread = null;
        }
	}

	/**
	 * Return the last scraped frame, or null when not scraping
	 */
	public Bitmap provideFrame() {
		return ((mScreenScrape == null) ? null : mScreenScrape.scrape());
	}

	public void copyResourceFiles() {
		String localPath = this.getExternalFilesDir("").getAbsolutePath();
		expandAssetFile(localPath, "options.txt", "options.txt");

		expandAssetFile(localPath + "/lang/ar_SA/LC_MESSAGES","translations.mo","lang/ar_SA/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/cy_GB/LC_MESSAGES","translations.mo","lang/cy_GB/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/da_DK/LC_MESSAGES","translations.mo","lang/da_DK/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/de_DE/LC_MESSAGES","translations.mo","lang/de_DE/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/en_US/LC_MESSAGES","translations.mo","lang/en_US/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/es_ES/LC_MESSAGES","translations.mo","lang/es_ES/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/fr_FR/LC_MESSAGES","translations.mo","lang/fr_FR/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/hi_IN/LC_MESSAGES","translations.mo","lang/hi_IN/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/it_IT/LC_MESSAGES","translations.mo","lang/it_IT/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/ja_JP/LC_MESSAGES","translations.mo","lang/ja_JP/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/ko_KR/LC_MESSAGES","translations.mo","lang/ko_KR/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/nb_NO/LC_MESSAGES","translations.mo","lang/nb_NO/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/pl_PL/LC_MESSAGES","translations.mo","lang/pl_PL/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/pt_BR/LC_MESSAGES","translations.mo","lang/pt_BR/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/pt_PT/LC_MESSAGES","translations.mo","lang/pt_PT/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/ru_RU/LC_MESSAGES","translations.mo","lang/ru_RU/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/sv_SE/LC_MESSAGES","translations.mo","lang/sv_SE/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/tr_TR/LC_MESSAGES","translations.mo","lang/tr_TR/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/zh_CN/LC_MESSAGES","translations.mo","lang/zh_CN/LC_MESSAGES/translations.mo");
		expandAssetFile(localPath + "/lang/zh_TW/LC_MESSAGES","translations.mo","lang/zh_TW/LC_MESSAGES/translations.mo");
	}

	private void expandAssetFile(String outputPath, String outputFile, String assetFile) {
		FileOutputStream out = null;
		InputStream in = null;
		try {
			File f = new File(outputPath, outputFile);
			// Any existing file is overwritten on every launch. Errors are only logged, which can
			// leave a partial file behind.
			if (!f.exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}

			out = new FileOutputStream(f);
			in = this.getAssets().open(assetFile);
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode, Intent data) {
		// Screen-scrape results are handled below whatever their result code is. Media results are
		// used only on RESULT_OK.
		if (resultCode == RESULT_OK && (requestCode == SELECT_MEDIA || requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)) {

            // Handle the case where data is null
            if (data == null) {
                // Camera apps may return no intent when EXTRA_OUTPUT was supplied.
                Log.d("SolsticeActivity","Handling null intent case.");
                data = new Intent("PUBLISH_MEDIA");
            }

			// Need to copy the URI from the source activity, if it exists, to the intent we will
			// be using to interact with the SolsticeService.
			data.setAction("PUBLISH_MEDIA");
			data.setClass(this, SolsticeService.class);

			// When the result carries no URI or stream, only the camera's temp file path is used.
			// Otherwise nothing is published.
			if (data.getData() == null && data.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
				if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && mImageFilePath != null) {
					// Use the temp image file written by the camera.
					Log.d("SolsticeActivity","Adding path to temp image file to Intent.");
					data.putExtra(Intent.EXTRA_STREAM, Uri.parse(mImageFilePath));
				} else {
					// Nothing to process in this intent.
					return;
				}
			}

			// Fire off the service with the argument
			startService(data);
		}
		else if (requestCode == SCREEN_SCRAPE_REQUEST_CODE) {
			Log.d("SolsticeActivity", "Screen scrape activity result");
			// getMediaProjection() returns null unless the user accepted the capture prompt.
			mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);

			if (mMediaProjection == null) {
				Log.e("@@", "media projection is null");
				return;
			}

			// The scrape size depends on mScreenIsTall, which is set in onStart().
			Point resolution = getDisplayResolution();
			final int w = resolution.x;
			final int h = resolution.y;
			JNIInterface.scrapeScreenStart();
			mScreenScrape = new ScreenScrape(w, h, mMediaProjection);
			mScreenScrape.start();
			// Mirror the device's audio too; this asks for RECORD_AUDIO first when it is missing.
			enableAudioCapture(true);

			// This flag is set only after the scrape exists, so handleOrientationChange() ignores
			// rotations until then.
			mIsScreenScraping = true;

			Toast.makeText(this, JNIInterface.nativePGetText("Client", "Your screen is being mirrored to the Display"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (!(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			switch (requestCode) {
				case CAMERA_REQUEST_CODE:
					takePictureAndShare(false);
					break;
				case VIDEO_REQUEST_CODE:
					takePictureAndShare(true);
					break;
				case (STORAGE_REQUEST_CODE + 0):
					selectMediaFile(0);
					break;
				case (STORAGE_REQUEST_CODE + 1):
					selectMediaFile(1);
					break;
				case (STORAGE_REQUEST_CODE + 2):
					selectMediaFile(2);
					break;
				case AUDIO_REQUEST_CODE:
				    // This retries now that RECORD_AUDIO is granted. The thread still starts only
				    // if a projection exists.
				    enableAudioCapture(true);
				    break;
				default:
					break;
			}
		}
	}

	private void enableAudioCapture(boolean state) {
	    if (Build.VERSION.SDK_INT >= 29) {
            if (state) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
                } else if (mMediaProjection != null) {
                    mAudioCaptureThread = new AudioCaptureThread(this, mMediaProjection);
                    mAudioCaptureThread.start();
                }
            } else {
                // Shutdown an existing session if available.
                if (mAudioCaptureThread != null) {
                    mAudioCaptureThread.doStop();
                    mAudioCaptureThread = null;
                }
            }
        }
        else {
	        Log.e("SolsticeActivity", "Can't capture audio on devices prior to Android 10");
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Absorb the back button event and move the task to the background.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public String getCurrentSSID() {
		String result = "";
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		// Any state short of COMPLETED returns "". getSSID() wraps UTF-8 names in double quotes.
		if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
			result = wifiInfo.getSSID();
		}
		return result;
	}

	/**
	 * Simple checks for a rooted device: test-keys build tags, a 'su' binary
	 * and known root packages.  Not meant to be robust.
	 */
	private boolean checkIfRooted() {
		if ( Build.TAGS != null && Build.TAGS.contains("test-keys") ) {
			return true;
		}
		if ( checkSuExists() ) {
			return true;
		}
		if (checkForBinary("su")) {
			return true;
		}
		if ( isPackageInstalled("com.devadvance.rootcloak")
			|| isPackageInstalled("com.devadvance.rootcloakplus")
			|| isPackageInstalled("com.koushikdutta.superuser")
			|| isPackageInstalled("com.thirdparty.superuser")
			|| isPackageInstalled("eu.chainfire.supersu")) {
			return true;
		}
		return false;
	}

	private boolean checkForBinary(String filename) {
		String[] pathsArray = {
			"/data/local/",
			"/data/local/bin/",
			"/data/local/xbin/",
			"/sbin/",
			"/su/bin/",
			"/system/bin/",
			"/system/bin/.ext/",
			"/system/bin/failsafe/",
			"/system/sd/xbin/",
			"/system/usr/we-need-root/",
			"/system/xbin/",
			"/system/app/",
			"/cache/",
			"/data/",
			"/dev/" };

		for (String path : pathsArray) {
			File f = new File(path, filename);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	private boolean checkSuExists() {
		Process process = null;
		try {
			// Any output line from "which su" counts as found. Any failure to run it counts as not
			// found.
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if (in.readLine() != null) return true;
			else return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (process != null) {
				try {
					process.destroy();
				} catch (Exception e) {
				}
			}
		}
	}

	private boolean isPackageInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		try {
			// NameNotFoundException means the package is absent.
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Noise filtering of values read from the sensor.  This would reduce values below EPSILON to 0.
	 *
	 * @param value The value to filter.
	 * @return The filtered value.
	 */
	private float noiseFilter(float value) {
		// For example, 0.0005 becomes 0, while -0.002 is kept.
		return Math.abs(value) < EPSILON ? 0 : value;
	}

	/**
	 * Matrix multiply method, storing result in out.  This method assumes inputs are 3x3 matrices,
	 * which is all we need. Giving it matrices of different sizes will yield unpredictable results.
	 *
	 * In mathematical terms:
	 * out = a * b
	 *
	 * @param out Output matrix.
	 * @param a First input matrix.
	 * @param b Second input matrix.
	 */
	private void matrixMultiply(float[] out, float[] a, float[] b) {
		out[0] = a[0] * b[0] + a[1] * b[3] + a[2] * b[6];
		out[1] = a[0] * b[1] + a[1] * b[4] + a[2] * b[7];
		out[2] = a[0] * b[2] + a[1] * b[5] + a[2] * b[8];
		out[3] = a[3] * b[0] + a[4] * b[3] + a[5] * b[6];
		out[4] = a[3] * b[1] + a[4] * b[4] + a[5] * b[7];
		out[5] = a[3] * b[2] + a[4] * b[5] + a[5] * b[8];
		out[6] = a[6] * b[0] + a[7] * b[3] + a[8] * b[6];
		out[7] = a[6] * b[1] + a[7] * b[4] + a[8] * b[7];
		out[8] = a[6] * b[2] + a[7] * b[5] + a[8] * b[8];
		// Each product is re-orthonormalized so rounding error from repeated multiplies does not
		// accumulate.
		rebuildMatrix(out);
	}

	/**
	 * Logs a matrix in a visually appealing form.
	 * @param matrix Matrix to display.
	 * @param name Tag to give matrix in logging.
	 */
	private void logMatrix(float[] matrix, String name) {
		Log.i("SolsticeActivity", name);
		StringBuilder logString = new StringBuilder();
		for (int i = 0; i < matrix.length; i++) {
			logString.append(noiseFilter(matrix[i])).append("\t");
			// One log line is written per row of three values.
			if ((i + 1) % 3 == 0) {
				Log.i("SolsticeActivity", logString.toString());
				logString.setLength(0);
			}
		}
		logMagnitude(matrix);
	}

	/**
	 * Logs some useful information on the magnitude of the axis of
	 * a 3x3 rotation matrix.
	 * @param matrix Matrix.
	 */
	private void logMagnitude(float[] matrix) {
		float xMag = (float)Math.sqrt(
			matrix[0] * matrix[0]
			+ matrix[1] * matrix[1]
			+ matrix[2] * matrix[2]);
		float yMag = (float)Math.sqrt(
			matrix[3] * matrix[3]
			+ matrix[4] * matrix[4]
			+ matrix[5] * matrix[5]);
		float zMag = (float)Math.sqrt(
			matrix[6] * matrix[6]
			+ matrix[7] * matrix[7]
			+ matrix[8] * matrix[8]);
		Log.i("SolsticeActivity",
				String.format("Magnitude xAxis [%f] yAxis [%f] zAxis [%f]", xMag, yMag, zMag));
	}

	/**
	 * Rebuilds part of a rotation matrix by normalizing exsting
	 * vectors in the first 6 elements of the array and calculating the missing
	 * 3 elements.
	 *
	 * @param matrix Matrix to rebuild.
	 */
	private void rebuildMatrix(float[] matrix) {
		float xMag = (float)Math.sqrt(
				matrix[0] * matrix[0]
				+ matrix[1] * matrix[1]
				+ matrix[2] * matrix[2]);
		float yMag = (float)Math.sqrt(
				matrix[3] * matrix[3]
				+ matrix[4] * matrix[4]
				+ matrix[5] * matrix[5]);
		// Rows are only rescaled when one is shorter than 1, and rows longer than 1 are left
		// alone. The third row is the cross product of rows one and two. Row two is then
		// recomputed as row three × row one, so all three rows end up mutually perpendicular.
		if (xMag < 1 || yMag < 1) {
			matrix[0] /= xMag;
			matrix[1] /= xMag;
			matrix[2] /= xMag;
			matrix[3] /= yMag;
			matrix[4] /= yMag;
			matrix[5] /= yMag;
			matrix[6] = matrix[1] * matrix[5] - matrix[2] * matrix[4];
			matrix[7] = matrix[2] * matrix[3] - matrix[0] * matrix[5];
			matrix[8] = matrix[0] * matrix[4] - matrix[1] * matrix[3];
			matrix[3] = matrix[7] * matrix[2] - matrix[8] * matrix[1];
			matrix[4] = matrix[8] * matrix[0] - matrix[6] * matrix[2];
			matrix[5] = matrix[6] * matrix[1] - matrix[7] * matrix[0];
		}
	}

	private void identityMatrix(float[] matrix) {
		matrix[0] = 1;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 0;
		matrix[4] = 1;
		matrix[5] = 0;
		matrix[6] = 0;
		matrix[7] = 0;
		matrix[8] = 1;
	}

	private void setupGyroscope() {
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager == null) {
			Log.w("SolsticeActivity", "No sensor manager available, ink will not function.");
			return;
		}
		mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mGyroscopeSensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (timestamp != 0) {
					// timestamp holds the previous event's time in nanoseconds. For example,
					// events 16,666,666 ns apart give dT ≈ 0.0167 s.
					final float dT = (event.timestamp - timestamp) * NS2S;
					float axisX = event.values[0];
					float axisY = event.values[1];
					float axisZ = event.values[2];

					// This is the angular speed in rad/s, the length of the (x, y, z) rate vector.
					float omegaMagnitude = (float)Math.sqrt(
							axisX*axisX
							+ axisY*axisY
							+ axisZ*axisZ);

					// Normalize the rotation vector if it's big enough to get the axis
					if (omegaMagnitude > mGyroscopeSensor.getResolution() ) {
						axisX /= omegaMagnitude;
						axisY /= omegaMagnitude;
						axisZ /= omegaMagnitude;
						mLastSignificantGyroEvent = System.currentTimeMillis();
					}

					// Integrate around this axis with the angular speed by the timestep
					// in order to get a delta rotation from this sample over the timestep
					// We will convert this axis-angle representation of the delta rotation
					// into a quaternion before turning it into the rotation matrix.
					double thetaOverTwo = omegaMagnitude * dT / 2.0f;
					float sinThetaOverTwo = (float)Math.sin(thetaOverTwo);
					float cosThetaOverTwo = (float)Math.cos(thetaOverTwo);
					mDeltaRotationVector[0] = sinThetaOverTwo * axisX;
					mDeltaRotationVector[1] = sinThetaOverTwo * axisY;
					mDeltaRotationVector[2] = sinThetaOverTwo * axisZ;
					mDeltaRotationVector[3] = cosThetaOverTwo;
				}
				else {
					// init the first time we get a frame so that first iteration it's just the identity.
					mDeltaRotationVector[0] = 0;
					mDeltaRotationVector[1] = 0;
					mDeltaRotationVector[2] = 0;
					mDeltaRotationVector[3] = 0;
				}

				// This must come after dT is computed, because dT needs the previous sample's
				// time. The first event goes through the else branch because timestamp starts at
				// 0.
				timestamp = event.timestamp;

				// User code should concatenate the delta rotation we computed with the current rotation
				// in order to get the updated rotation.
				SensorManager.getRotationMatrixFromVector(mDeltaRotationMatrix, mDeltaRotationVector);

				// Reset the current orientation if we've exceeded our recalibration threshold.
				if ((System.currentTimeMillis() - mLastSignificantGyroEvent) > SENSOR_RECALIBRATION_TIMEOUT) {
					Log.i("SolsticeActivity", "Reseting gyro orientation after sensor inactivity");
					identityMatrix(mCurrentRotationMatrix);
				}

				matrixMultiply(mCurrentRotationMatrix, mCurrentRotationMatrix.clone(), mDeltaRotationMatrix);

				/*
				Android Positive orientations
				X axis:
					We look down the X axis towards the origin and see the rotation around the
					X axis is clockwise, so positive rotation of the device looking down the X
					axis away from origin is clockwise.

				Y axis:
					If we look down the Y axis towards the origin, we see the rotation around the
					Y axis is clockwise, so positive rotation of the device looking down the Y
					axis is clockwise

				Z axis:
					Looking down the Z axis towards the origin, the rotation around the Z axis is
					counter clockwise, which is positive device rotation around the Z axis
				 */
				// Sometimes the z-axis will reverse itself for a short instant around the pi
				// rad mark. This corrects the matrix to prevent rotation around the z-axis
				// from jumping up or down over this area.
				if (mCurrentRotationMatrix[6] < -EPSILON &&
						mCurrentRotationMatrix[7] < -EPSILON) {
					identityMatrix(mCurrentRotationMatrix);
				}

				SensorManager.getOrientation(mCurrentRotationMatrix, mCurrentOrientation);

				// Pitch is negated before it is passed to native code.
				JNIInterface.gyroscopeChanged(-1 * mCurrentOrientation[1],
						mCurrentOrientation[0], mCurrentOrientation[2], mGyroscopeMaxRange);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// Get the max range the sensor can report.
				Log.i("SolsticeActivity","onAccuracyChanged - Accuracy changed: " + sensor.getMaximumRange());
				// mGyroscopeMaxRange stays at its initial 1.0 until the first accuracy callback
				// arrives.
				mGyroscopeMaxRange = sensor.getMaximumRange();
			}
		};
	}

	public void setGyroscopeActive(boolean state) {
		// The state moves to Listening on true and to Idle on false. Repeated calls with the same
		// state do not register or unregister again.
		if (state && mGyroscopeState != GyroscopeState.Listening) {
			Log.i("SolsticeActivity", "Enabling gyroscope listener");
			mGyroscopeState = GyroscopeState.Listening;
			mSensorManager.registerListener(mGyroscopeSensorListener, mGyroscopeSensor, SENSOR_REFRESH_US);
		}
		else if (!state && mGyroscopeState != GyroscopeState.Idle ) {
			Log.i("SolsticeActivity", "Disabling gyroscope listener");
			mGyroscopeState = GyroscopeState.Idle;
			mSensorManager.unregisterListener(mGyroscopeSensorListener);
		}
	}

	public void suspendGyroscope() {
		// Only a Listening gyroscope becomes Suspended. onResume() re-enables only the Suspended
		// state, so a gyroscope that was off before the pause stays off.
		if (mGyroscopeState == GyroscopeState.Listening) {
			Log.i("SolsticeActivity", "Suspending gyroscope listener");
			mGyroscopeState = GyroscopeState.Suspended;
			mSensorManager.unregisterListener(mGyroscopeSensorListener);
		}
	}

	public double getGyroscopeMaxRange() { return mGyroscopeMaxRange; }

}

package com.belrenor.solstice.client_v2;

/**
 * The Java side's calls into the native core (the library that SolsticeActivity loads). The core
 * calls back through SolsticeActivity's public methods.
 */
public class JNIInterface {

	/** Hands the core its activity and the directory that copyResourceFiles() fills. */
	public static native void setSolsticeActivity(SolsticeActivity activity, String dataPath);

	/** Connects to the display with this ID; false when it can't be reached. */
	public static native boolean connectToDisplay(String displayId);

	/** A solsticelaunch:// link from a VIEW intent or a tag. */
	public static native void handleURL(String url);

	public static native void disconnectClient();

	public static native void cancelSlsDisconnect();

	public static native void gyroscopeChanged(float pitch, float yaw, float roll, double maxRange);

	public static native void scrapeScreenStart();

	/** The core's gettext lookup of text in the catalogue of the domain. */
	public static native String nativePGetText(String domain, String text);

	/** The system's locale changed, e.g. to "de_DE": the core picks that catalogue. */
	public static native void localeChanged(String locale);

	/** A local file to share to the display. */
	public static native void publishMedia(String path);

	/** The first length bytes of data: 16-bit PCM of the device's playback audio. */
	public static native void audioData(byte[] data, int length);
}

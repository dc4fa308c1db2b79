// Stand-in for the app's native core (the C++ library behind JNIInterface), which can't be had
// here: a Robolectric shadow of JNIInterface, listed in robolectric.properties for every run. It
// logs each call with its arguments and keeps them for tests; nativePGetText answers with the
// text given, connectToDisplay with false (no display is reachable) unless a test sets it.
package stubs;

import android.util.Log;

import com.belrenor.solstice.client_v2.JNIInterface;
import com.belrenor.solstice.client_v2.SolsticeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(JNIInterface.class)
public class ShadowJNIInterface {
	/** Each call: its name, then its arguments. */
	private static final List<Object[]> sCalls = new CopyOnWriteArrayList<>();
	private static volatile boolean sDisplayReachable = false;

	/** What connectToDisplay answers from now on. */
	public static void setDisplayReachable(boolean reachable) {
		sDisplayReachable = reachable;
	}

	/** The arguments of each call of this name so far, in order. */
	public static List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : sCalls) {
			if (call[0].equals(name)) {
				found.add(Arrays.copyOfRange(call, 1, call.length));
			}
		}
		return found;
	}

	/** Like calls(name), after waiting up to 10 s for the first one: some arrive from other threads. */
	public static List<Object[]> awaitCalls(String name) throws InterruptedException {
		for (int i = 0; i < 100 && calls(name).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return calls(name);
	}

	public static void reset() {
		sCalls.clear();
		sDisplayReachable = false;
	}

	private static void record(String name, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		StringBuilder text = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			// A buffer is reused by its caller: keep a copy.
			call[i + 1] = args[i] instanceof byte[] ? ((byte[]) args[i]).clone() : args[i];
			text.append(i == 0 ? "" : ", ")
					.append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : args[i]);
		}
		Log.i("JNIInterface", text.append(')').toString());
		sCalls.add(call);
	}

	@Implementation
	protected static void setSolsticeActivity(SolsticeActivity activity, String dataPath) {
		record("setSolsticeActivity", activity, dataPath);
	}

	@Implementation
	protected static boolean connectToDisplay(String displayId) {
		record("connectToDisplay", displayId);
		return sDisplayReachable;
	}

	@Implementation
	protected static void handleURL(String url) {
		record("handleURL", url);
	}

	@Implementation
	protected static void disconnectClient() {
		record("disconnectClient");
	}

	@Implementation
	protected static void cancelSlsDisconnect() {
		record("cancelSlsDisconnect");
	}

	@Implementation
	protected static void gyroscopeChanged(float pitch, float yaw, float roll, double maxRange) {
		record("gyroscopeChanged", pitch, yaw, roll, maxRange);
	}

	@Implementation
	protected static void scrapeScreenStart() {
		record("scrapeScreenStart");
	}

	@Implementation
	protected static String nativePGetText(String domain, String text) {
		record("nativePGetText", domain, text);
		return text;
	}

	@Implementation
	protected static void localeChanged(String locale) {
		record("localeChanged", locale);
	}

	@Implementation
	protected static void publishMedia(String path) {
		record("publishMedia", path);
	}

	@Implementation
	protected static void audioData(byte[] data, int length) {
		record("audioData", data, length);
	}
}

// The host's part of starting the app, under Robolectric: resolves the manifest's launcher entry
// (or, given -Dlaunch.url=..., the activity that takes that link as ACTION_VIEW), starts it with
// that intent, waits for the link to reach the native stand-in and ends. Its name keeps plain
// `mvn test` from running it: see the README's start command.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String url = System.getProperty("launch.url");
		Intent intent = url == null
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setPackage(context.getPackageName());
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);

		Robolectric.buildActivity(Class.forName(info.name).asSubclass(android.app.Activity.class), intent).setup();
		// SolsticeActivity hands the link over on a thread of its own.
		if (url != null) {
			ShadowJNIInterface.awaitCalls("handleURL");
		}
		ShadowLooper.idleMainLooper();
	}
}

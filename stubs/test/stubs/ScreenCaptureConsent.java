// Stand-in for the system's screen-capture consent screen, which Robolectric doesn't have: the
// result data of a granted request, carrying an IMediaProjection binder that
// MediaProjectionManager.getMediaProjection() turns into a MediaProjection.
package stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public final class ScreenCaptureConsent {

	public static Intent granted() {
		final Binder binder = new Binder();
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
				IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "asBinder":
							return binder;
						case "canProjectAudio":
						case "canProjectVideo":
						case "isValid":
							return true;
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					if (type == long.class) return 0L;
					return null;
				});
		binder.attachInterface(projection, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
		return new Intent().putExtras(extras);
	}
}
